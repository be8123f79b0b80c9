/*
 * Mutable holder for the logged-in user, with plain getters and setters and no validation.
 * MineFragment reads it from UserManager and treats null as nobody logged in.
 */
package finance.yimi.com.finance.module;

/**
 * 当前登录用户. userName holds the mobile number; account and userToken are the credentials the
 * API requests carry.
 */
public class User {
    private String account;
    private String userName;
    private String userId;
    private String password;
    private String userToken;
    private String avatar;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * This is the value the 我 tab shows in its phone view.
     */
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
