package app.cache;

import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import pl.pelbetro.mobile.model.pojo.ContestPOJO;
import pl.pelbetro.mobile.model.pojo.ContestQuestionPOJO;

/**
 * Drafts of contest entry forms, kept in memory by contest id while the app runs, so a contest
 * widget that is bound again shows what was typed before. A sent entry drops its draft.
 */
public final class ContestFormStore {

    private static final SparseArray<Form> forms = new SparseArray<>();

    private ContestFormStore() {
        // prevent instances
    }

    private static final class Form {
        String name, surname, mail, phone, city, pesel;
        SparseArray<String> answers;
        boolean regChecked, policyChecked;
    }

    /**
     * Answers are keyed by question id.
     */
    public static synchronized void saveForm(ContestPOJO contest, String name, String surname, String mail, String phone,
                                             String city, String pesel, SparseArray<String> answers,
                                             boolean regChecked, boolean policyChecked) {
        Form form = new Form();
        form.name = name;
        form.surname = surname;
        form.mail = mail;
        form.phone = phone;
        form.city = city;
        form.pesel = pesel;
        form.answers = answers;
        form.regChecked = regChecked;
        form.policyChecked = policyChecked;
        forms.put(contest.getId(), form);
    }

    public static synchronized void removeForm(ContestPOJO contest) {
        forms.remove(contest.getId());
    }

    /**
     * Without a draft the inputs are left as they are. Question inputs are found by their tag, the
     * question itself.
     */
    public static synchronized void restoreForm(ContestPOJO contest, EditText name, EditText surname, EditText mail,
                                                EditText phone, EditText city, EditText pesel, CheckBox reg,
                                                CheckBox policy, LinearLayout questionsLayout) {
        Form form = forms.get(contest.getId());
        if (form == null) {
            return;
        }
        name.setText(form.name);
        surname.setText(form.surname);
        mail.setText(form.mail);
        phone.setText(form.phone);
        city.setText(form.city);
        pesel.setText(form.pesel);
        reg.setChecked(form.regChecked);
        policy.setChecked(form.policyChecked);

        SparseArray<ContestQuestionPOJO> questions = contest.getQuestions();
        if (questions == null || form.answers == null) {
            return;
        }
        for (int i = 0; i < questions.size(); i++) {
            ContestQuestionPOJO question = questions.valueAt(i);
            String answer = form.answers.get(question.getQuestionId());
            View questionView = questionsLayout.findViewWithTag(question);
            if (answer != null && questionView instanceof EditText) {
                ((EditText) questionView).setText(answer);
            }
        }
    }
}
