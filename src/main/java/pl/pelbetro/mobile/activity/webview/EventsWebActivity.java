/*
 * Ads-free service web view that adds nothing to `ServiceWebActivity`.
 */
package pl.pelbetro.mobile.activity.webview;

public class EventsWebActivity extends ServiceWebActivity
{
}
