/*
 * Validator for a TextView whose default rule passes when the text is not blank or the view is
 * missing. It keeps its own textView and rule fields and overrides getView and getRule to return
 * them. setView(TextView) overloads the base setView(View) rather than overriding it, so only a
 * TextView-typed call changes what getView returns.
 */
package finance.yimi.com.finance.validation;

import android.view.View;
import android.widget.TextView;

import finance.yimi.com.finance.utils.CommonUtils;

public class TextValidator extends Validator {
    private TextView textView;
    private Rule rule;
    private static Rule defaultTextRule;

    @Override
    public View getView() {
        return getTextView();
    }

    public TextValidator(TextView textView) {
        this(textView, createDefaultTextRule());
    }

    public TextValidator(TextView textView, Rule rule) {
        super(textView, rule);
        this.textView = textView;
        this.rule = rule;
    }

    // Shared rule that passes when the text view is missing or its text is not blank
    private static Rule createDefaultTextRule() {
        if (defaultTextRule != null) {
            return defaultTextRule;
        }
        defaultTextRule = new TextRule() {
            @Override
            public boolean check(View v) {
                // The cast means this rule throws ClassCastException if it is attached to a view
                // that is not a TextView.
                return checkText((TextView) v);
            }

            @Override
            public boolean checkText(TextView v) {
                // A null view counts as valid, so an absent field never blocks the form.
                return v == null
                        || CommonUtils.isNotBlank(v.getText().toString());
            }
        };
        return defaultTextRule;
    }

    public TextView getTextView() {
        return textView;
    }

    public void setView(TextView view) {
        this.textView = view;
    }

    @Override
    public Rule getRule() {
        return rule;
    }

    @Override
    public void setRule(Rule rule) {
        this.rule = rule;
    }

    /**
     * TextRule adds checkText, a check that takes a TextView directly.
     */
    public static interface TextRule extends Rule {
        public boolean checkText(TextView v);
    }
}
