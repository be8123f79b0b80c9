package finance.yimi.com.finance.utils;

import finance.yimi.com.finance.module.User;

/**
 * Receives the user a session check or refresh ends with; null means no valid session.
 */
public interface UserCallback {
    void process(User user);
}
