package finance.yimi.com.finance.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormValidatorTest {

    @Test
    public void submitIsDisabledAndSwallowedWhileARequiredFieldIsBlank() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout form = new LinearLayout(activity);
        EditText field = new EditText(activity);
        TextView submit = new TextView(activity);
        form.addView(field);
        form.addView(submit);
        activity.setContentView(form);

        final int[] clicks = {0};
        List<Validator> validators = new ArrayList<>();
        validators.add(new Validator(field, new Validator.Rule() {
            @Override
            public boolean check(View view) {
                return ((TextView) view).getText().toString().trim().length() > 0;
            }
        }));
        FormValidator validator = new FormValidator(submit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        }, validators);
        field.addTextChangedListener(validator);
        submit.setOnClickListener(validator);

        validator.revalidate();
        assertFalse(submit.isEnabled());
        validator.onClick(submit);
        assertEquals(0, clicks[0]);

        field.setText("13800000000");
        assertTrue(submit.isEnabled());
        submit.performClick();
        assertEquals(1, clicks[0]);

        field.setText("  ");
        assertFalse(submit.isEnabled());
    }
}
