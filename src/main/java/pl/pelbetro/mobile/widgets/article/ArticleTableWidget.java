package pl.pelbetro.mobile.widgets.article;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

import app.util2.ScreenInsets;
import app.util2.TextFormatter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.widgets.bounded.BoundedLinearLayout;

/**
 * Class modelling article table content
 */
public class ArticleTableWidget extends BoundedLinearLayout {

    /**
     * columnCount comes from the first row that ends with cells, as the sum of its colspans.
     */
    public static class Table {
        public int columnCount = 0;
        public ArrayList<ParsedRow> rows = new ArrayList<ParsedRow>();
    }

    /**
     * Parses html table source code into Table model object
     * @param source html table source code
     * @return table model
     * @throws IOException on read errors
     * @throws XmlPullParserException on parser setup problems or malformed markup
     */
    public static Table parse(String source) throws IOException, XmlPullParserException {
        // Parses strictly as XML, so unclosed tags throw XmlPullParserException. A non-numeric
        // colspan or rowspan throws NumberFormatException.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(source));

        Table parsedObj = new Table();

        CellData currentCell = null;
        ParsedRow currentRow = null;

        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = xpp.getName();

                switch (tagName) {
                    case "tr":
                        currentRow = new ParsedRow();
                        break;
                    case "th":
                    case "td":
                        // Starts with empty text, so the null branch below never runs for parsed
                        // cells. Multiple text chunks are joined with a space and then trimmed.
                        currentCell = new CellData("");
                        currentCell.header = "th".equals(tagName);
                        String attrColspan = xpp.getAttributeValue(null, "colspan");
                        String attrRowspan = xpp.getAttributeValue(null, "rowspan");
                        final TextFormatter tf = TextFormatter.INSTANCE;
                        if (tf.hasText(attrColspan)) {
                            currentCell.colSpan = Integer.parseInt(attrColspan);
                        }
                        if (tf.hasText(attrRowspan)) {
                            currentCell.rowSpan = Integer.parseInt(attrRowspan);
                        }
                        break;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                String tagName = xpp.getName();
                switch (tagName) {
                    case "tr":
                        if (currentRow != null) {
                            parsedObj.rows.add(currentRow);
                            // Only the first row that adds to the count sets it; the loop runs
                            // again only while the count is still zero.
                            if (parsedObj.columnCount <= 0) {
                                for (CellData cellData : currentRow.cells) {
                                    parsedObj.columnCount += cellData.colSpan;
                                }
                            }
                        }
                        break;
                    case "th":
                    case "td":
                        // Cells outside any tr are dropped.
                        if (currentCell != null && currentRow != null) {
                            currentRow.cells.add(currentCell);
                        }
                        break;
                }
            } else if (eventType == XmlPullParser.TEXT) {
                if (currentCell != null) {
                    if (currentCell.text == null) {
                        currentCell.text = xpp.getText();
                    } else {
                        currentCell.text += " " + xpp.getText();
                    }
                    currentCell.text = currentCell.text.trim();
                }
            }

            eventType = xpp.next();
        }

        // approximate cells with rowspan>1
        for (int rowIndex = 0; rowIndex < parsedObj.rows.size(); ++rowIndex) {
            ParsedRow row = parsedObj.rows.get(rowIndex);
            for (int cellIndex = 0; cellIndex < row.cells.size(); ++cellIndex) {
                CellData cellData = row.cells.get(cellIndex);
                // Inserts an empty placeholder at the same index in each lower row the span
                // covers, so later cells shift right. For example, rowspan 3 in row 0 fills rows 2
                // and 1. Placeholders past the last row are skipped.
                while (cellData.rowSpan>1) {
                    cellData.rowSpan--;
                    int nextRowIndex = rowIndex + cellData.rowSpan;
                    if (nextRowIndex < parsedObj.rows.size()) {
                        ParsedRow nextRow = parsedObj.rows.get(nextRowIndex);
                        nextRow.cells.add(cellIndex, new CellData(""));
                    }
                }
                // colSpan should not go out of column count bounds
                cellData.colSpan = Math.min(cellData.colSpan, parsedObj.columnCount);
            }
        }

        return parsedObj;
    }

    /**
     * Calculates sum of chars in each column. This information is used to calculate which column
     * should span.
     * @param rows list of (already initialized) rows containing cells with the text you are
     *             interested of
     * @param columnCount some number of columns, each column will have its resulting element in set
     * @return columnCount of elements each with a sum of char in its column
     */
    public final ArrayList<Integer> measureColumns(ArrayList<Row> rows, int columnCount) {
        // Assumes each row's colspans fit within columnCount; a wider row throws
        // IndexOutOfBoundsException.
        ArrayList<Integer> ret = new ArrayList<Integer>(Collections.nCopies(columnCount, 0));

        for (Row row : rows) {
            int colIndex = 0;
            for (Cell cell : row.cells) {
                ret.set(colIndex, ret.get(colIndex) + cell.data.text.length());
                colIndex += cell.data.colSpan;
            }
        }

        return ret;
    }

    public static class ParsedRow {
        public ArrayList<CellData> cells = new ArrayList<CellData>();
    }

    public static class CellData {
        public String text;
        public int rowSpan = 1;
        public int colSpan = 1;
        public boolean header;

        public CellData(String text) {
            this.text = text;
        }
    }

    /**
     * Initialized Element class. Use it in {@link #populate} method.
     */
    public static class Row {
        public ArrayList<Cell> cells = new ArrayList<Cell>();

        public void addCell(Cell cell) {
            cells.add(cell);
        }
    }

    /**
     * Internally created instance of table cell. Use it to {@link #populate}.
     */
    public static class Cell {
        public CellData data; // parsed structure
        public TextView view; // initialized view
    }

    public TextView captionView;
    public TextView footerView;
    public TableLayout tableLayout;
    public View separatorView;

    public ArticleTableWidget(Context context) {
        super(context);
        initViews();
    }

    public ArticleTableWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ArticleTableWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Width is bounded by the article thumb maximum; the inflated views are looked up once here.
     */
    public final void initViews() {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        setBoundedWidth(getResources().getDimensionPixelSize(R.dimen.article_thumb_maxwidth));

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.article_table_widget, this, true);

        captionView = findViewById(R.id.article_table_caption);
        footerView = findViewById(R.id.article_table_footer);
        tableLayout = findViewById(R.id.article_table_tablelayout);
        separatorView = findViewById(R.id.article_table_separator_bottom);
    }

    /**
     * Picks out columns that should span
     * @param amounts number of chars in each column
     * @return indexes of columns that should span
     */
    public final ArrayList<Integer> pickStretchColumns(ArrayList<Integer> amounts) {
        int colCount = amounts.size();

        int largest = 0, secondLargest = 0, thirdLargest = 0;
        int idxLargest = -1, idxSecond = -1;

        // find three largest
        for (int i = 0; i < amounts.size(); ++i) {
            int val = amounts.get(i);
            if (val > largest) {
                thirdLargest = secondLargest;
                secondLargest = largest;
                largest = val;
                idxSecond = idxLargest;
                idxLargest = i;
            } else if (val > secondLargest) {
                thirdLargest = secondLargest;
                secondLargest = val;
                idxSecond = i;
            } else if (val > thirdLargest) {
                thirdLargest = val;
            }
        }

        ArrayList<Integer> ret = new ArrayList<Integer>();
        ret.add(idxLargest);

        // largest is at least twice the second largest - only the largest stretches
        if (largest >= 2 * secondLargest) {
            return ret;
        }

        // With three or more columns, the second column joins only if it clearly beats the third;
        // with two columns it always joins.
        if (colCount > 2) {
            if (secondLargest >= 1.5f * thirdLargest) {
                ret.add(idxSecond); // largest and second largest
            }
        } else if (idxSecond >= 0) {
            ret.add(idxSecond);
        }

        return ret;
    }

    /**
     * Initializes table content
     * @param caption Table title
     * @param footer Table footer
     * @param colCount number of columns in table
     * @param rows Element list
     * @param baseFontSize Base font size in sp
     */
    public void populate(String caption, String footer, int colCount, ArrayList<Row> rows, float baseFontSize) {
        // titles
        captionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseFontSize + 2);
        final TextFormatter tf = TextFormatter.INSTANCE;
        if (tf.hasText(caption)) {
            captionView.setText(caption);
            captionView.setVisibility(View.VISIBLE);
        } else {
            captionView.setVisibility(View.GONE);
        }

        footerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseFontSize - 3);
        if (tf.hasText(footer)) {
            footerView.setText(footer);
            footerView.setVisibility(View.VISIBLE);
        } else {
            footerView.setVisibility(View.GONE);
        }

        // we assume more or less that the table will not be wider than min(screen width, article view width)
        int toFitWidth = Math.min(getBoundedWidth(), ScreenInsets.getInstance(getContext()).getWidthOrMinSide(true));

        // colors
        int headerColor = ContextCompat.getColor(getContext(), R.color.tsi_blue);
        int colorDarkerRow = ContextCompat.getColor(getContext(), R.color.background);
        int colorLighterRow = ContextCompat.getColor(getContext(), R.color.background_hc);
        int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics());
        // A -1 from pickStretchColumns would be passed to setColumnStretchable here.
        ArrayList<Integer> spanColumns = pickStretchColumns(measureColumns(rows, colCount));

        // let some columns stretch while the rest does not
        for (Integer spanningColIndex : spanColumns) {
            tableLayout.setColumnStretchable(spanningColIndex, true);
            tableLayout.setColumnShrinkable(spanningColIndex, true);
        }

        tableLayout.removeAllViews();

        String rowText;
        boolean darkOdd = false;
        for (Row row : rows) {
            int rowIndex = rows.indexOf(row);

            TableRow tableRow = new TableRow(getContext());
            tableRow.setLayoutParams(new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

            // copy cells
            int nextColIndex = 0;
            for (Cell cell : row.cells) {
                int colIndex = nextColIndex;
                CellData data = cell.data;
                nextColIndex += data.colSpan;
                TextView textView = cell.view;

                // first cell spanning the whole row
                if ((colIndex == 0) && (colCount > 1) && (data.colSpan >= colCount)) {
                    rowText = data.text;
                    if (tf.hasText(rowText)) {
                        if ((rowIndex == 0) && (textView.getTypeface() != null)) {
                            // row is a header-only row, e.g. a title - make it a header
                            data.header = true;
                            textView.setGravity(Gravity.CENTER);
                        }
                    } else {
                        // skip empty cell
                        continue;
                    }
                }

                // Text shrinks by 0.5sp for each column beyond 4; for example, 8 columns at base
                // 14 gives 12sp.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseFontSize - Math.max(0, (colCount-4)/2f));
                textView.setPadding(2 * padding, padding, 2 * padding, padding);

                if (data.header) {
                    // header style
                    textView.setBackgroundColor(headerColor);
                    textView.setTextColor(Color.WHITE);
                    textView.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
                } else {
                    // normal row
                    int bg;
                    if ((rowIndex % 2) == 0) {
                        bg = colorDarkerRow;
                    } else {
                        bg = colorLighterRow;
                    }
                    textView.setBackgroundColor(bg);
                    if (rowIndex==rows.size()-1) {
                        // The separator is shown only when the last row is light-coloured, so it
                        // continues the stripe pattern.
                        darkOdd = (bg == colorLighterRow);
                    }
                }

                TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
                params.span = data.colSpan;
                textView.setLayoutParams(params);

                // check if this cell should span
                boolean leaveUnmodified = spanColumns.contains(colIndex);
                int sc = data.colSpan;
                while (sc>1) {
                    --sc;
                    leaveUnmodified = leaveUnmodified || spanColumns.contains(colIndex + sc);
                }

                if (!leaveUnmodified) {
                    // prevent text cell from spanning and show two lines if needed
                    int fixedWidth = toFitWidth / (spanColumns.size() + colCount);
                    fixedWidth *= data.colSpan;
                    int fixedHeight = 0; // dont care
                    textView.measure(
                            View.MeasureSpec.makeMeasureSpec(fixedWidth, View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.makeMeasureSpec(fixedHeight, View.MeasureSpec.UNSPECIFIED)
                    );

                    if (textView.getLineCount() == 2) {
                        // check the number of spare characters in line 2, if low, consider it ugly
                        int line2start = textView.getLayout().getLineStart(1);
                        int line2end = textView.getLayout().getLineEnd(1);
                        int line1end = textView.getLayout().getLineEnd(0);

                        float ugliness = (line2end - line2start);
                        // line 2 is 3 chars long or less and does not start with whitespace - widen the cell
                        if ((ugliness <= 3) && !Character.isWhitespace(textView.getText().toString().charAt(line1end))) {
                            // scale according to ugliness
                            fixedWidth = (int) (fixedWidth * (1 + ugliness / (float) line2end));
                        }
                    }
                    // now set max width
                    textView.setMaxWidth(fixedWidth);
                }

                tableRow.addView(textView);
            }

            // add new row
            tableLayout.addView(tableRow);
        }

        // continue table separator
        separatorView.setVisibility(darkOdd?View.VISIBLE:View.GONE);
    }
}
