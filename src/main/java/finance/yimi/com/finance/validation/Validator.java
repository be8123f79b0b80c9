/*
 * Pairs a view with a Rule that FormValidator reads through getView and getRule. The one-argument
 * constructor uses one shared rule that every instance reuses; it always returns true and is
 * created on first use. A null rule is allowed, and FormValidator skips it.
 */
package finance.yimi.com.finance.validation;

import android.view.View;

public class Validator {
    private View view;
    private Rule rule;
    private static Rule defaultRule;

    /**
     * Without a rule, this validator never fails.
     */
    public Validator(View view) {
        this.view = view;
        this.rule = createDefaultRule();
    }

    public Validator(View view, Rule rule) {
        this.view = view;
        this.rule = rule;
    }

    // Shared rule that accepts every view
    private static Rule createDefaultRule() {
        if (defaultRule != null) {
            return defaultRule;
        }

        defaultRule = new Rule() {
            @Override
            public boolean check(View v) {
                return true;
            }
        };
        return defaultRule;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public Rule getRule() {
        return rule;
    }

    public void setRule(Rule rule) {
        this.rule = rule;
    }

    public static interface Rule {
        public boolean check(View view);
    }
}
