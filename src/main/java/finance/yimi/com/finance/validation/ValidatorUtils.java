/*
 * Helpers that append a new Validator or TextValidator to the caller's list and return that same
 * list, so calls can be chained. A null list gets nothing added and returns null, so a chain
 * started on null stays null to the end.
 */
package finance.yimi.com.finance.validation;

import android.view.View;
import android.widget.TextView;

import java.util.List;

public class ValidatorUtils {
    /**
     * Adds a TextValidator with the default rule, which passes only when the text is not blank.
     */
    public static List<Validator> addTextValidator(List<Validator> validators,
                                                   TextView textView) {
        if (validators == null) {
            return null;
        }
        validators.add(new TextValidator(textView));
        return validators;
    }

    /**
     * The rule may be null, in which case FormValidator skips this entry.
     */
    public static List<Validator> addValidator(List<Validator> validators,
                                               View view, Validator.Rule rule) {
        if (validators == null) {
            return null;
        }
        validators.add(new Validator(view, rule));
        return validators;
    }

    /**
     * tRule replaces the default not-blank rule entirely; it is not added on top of it.
     */
    public static List<Validator> addTextValidatorWithRule(List<Validator> validators,
                                                           TextView textView, TextValidator.TextRule tRule) {
        if (validators == null) {
            return null;
        }
        validators.add(new TextValidator(textView, tRule));
        return validators;
    }
}
