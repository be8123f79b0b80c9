/*
 * Gates an action view on a list of Validators. As a TextWatcher it re-checks every rule on each
 * text change and enables or disables the view. As a click listener it passes the click on only
 * when every rule passes. applyState remembers the last state, so the view or StateListener is
 * touched only when the result flips. The caller must register this object as the text watcher on
 * the fields and as the click listener on the view.
 */
package finance.yimi.com.finance.validation;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public class FormValidator implements TextWatcher, View.OnClickListener {

    /**
     * -1 means no state has been applied yet, so the first applyState always acts. After that, 0
     * means disabled and 1 means enabled.
     */
    int lastState = -1;
    View view;
    View.OnClickListener clickListener;

    /**
     * Left null by the two-argument constructor. In that case every check passes, so the view is
     * enabled and clicks always go through.
     */
    List<Validator> validators;
    private StateListener stateListener;

    public StateListener getStateListener() {
        return stateListener;
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;

        // Forces the disabled state through the new listener. If lastState is already 0, for
        // example after a failing text change, the new listener is not called at all.
        applyState(false);
    }

    public FormValidator(View view, View.OnClickListener clickListener) {
        this.view = view;
        this.clickListener = clickListener;
    }

    public FormValidator(View view, View.OnClickListener clickListener, List<Validator> validators) {
        this.view = view;
        this.clickListener = clickListener;
        this.validators = validators;
    }


    @Override
    public void onClick(View view) {
        // Null rules are skipped. The first failing rule drops the click silently, with no
        // feedback to the user.
        if (validators != null) {
            int count = validators.size();
            for (int i = 0; i < count; i++) {
                Validator v = validators.get(i);
                Validator.Rule rule = v.getRule();
                if (rule != null) {
                    if (!rule.check(v.getView())) {
                        return;
                    }
                }
            }
        }

        // clickListener must not be null, because every click that passes the rules reaches this
        // call.
        clickListener.onClick(view);
    }

    /**
     * Runs the same check as onTextChanged. Use it after setting field text or changing the
     * validator list in code.
     */
    public void revalidate() {
        boolean state = true;
        if (validators != null) {
            int count = validators.size();
            for (int i = 0; i < count; i++) {
                Validator v = validators.get(i);
                Validator.Rule rule = v.getRule();
                if (rule != null) {
                    if (!rule.check(v.getView())) {
                        state = false;
                        break;
                    }
                }
            }
        }

        applyState(state);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        // The change arguments are ignored; every validator is re-checked, whichever field
        // changed.
        boolean state = true;
        if (validators != null) {
            int vCount = validators.size();
            for (int i = 0; i < vCount; i++) {
                Validator v = validators.get(i);
                Validator.Rule rule = v.getRule();
                if (rule != null) {
                    if (!rule.check(v.getView())) {
                        state = false;
                        break;
                    }
                }
            }
        }

        applyState(state);
    }

    // Only notifies when the enabled state actually changes
    private void applyState(boolean state) {
        int newState = state ? 1 : 0;
        if (newState != lastState) {
            lastState = newState;

            if (stateListener != null) {
                if (state) {
                    stateListener.enable(view);
                } else {
                    stateListener.disable(view);
                }
            } else if (view instanceof TextView) {
                if (state) {
                    view.setEnabled(true);
                    view.invalidate();
                } else {
                    view.setEnabled(false);
                    view.invalidate();
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void refresh() {
        revalidate();
    }

    /**
     * Lets the caller restyle the view on each state flip instead of relying on setEnabled.
     */
    public static interface StateListener {
        void enable(View view);

        void disable(View view);
    }

}
