/*
 * Plain data holder for one share action: title, content, icon path, link, result, source, target
 * channel, activity type and id, each with a getter and setter that store values without checks.
 * The constants give the codes these fields use. Results and sources are strings while targets are
 * ints, so compare each field only with constants of its own type.
 */
package finance.yimi.com.finance.module;

/**
 * @desc 分享信息
 */

public class ShareItem {
    //分享结果
    public static final String RESULT_SUCCESS = "1";//分享成功
    public static final String RESULT_FAILED = "2";//分享失败

    //分享渠道
    public static  final int SHARE_TARGET_WEIXIN = 1;//微信好友
    public static  final int SHARE_TARGET_QQZONE = 2;//QQ空间
    public static  final int SHARE_TARGET_QQ = 3;//QQ
    public static  final int SHARE_TARGET_WEIXIN_FRIEND = 4;//微信朋友圈
    public static  final int SHARE_TARGET_SINA = 5;//新浪微博

    //分享来源
    public static final String SHARE_SOURCE_CHOUJIANG = "1";//抽奖
    public static final String SHARE_SOURCE_ZHONGJIANG = "2";//中奖
    public static final String SHARE_SOURCE_SHUOSHUO = "3";//有说说-活动
    public static final String SHARE_SOURCE_ZHIWEI = "4";//职位详情
    public static final String SHARE_SOURCE_HUODONG = "5";//活动详情
    public static final String SHARE_SOURCE_ACTIVITY = "6";//邀请界面
    public static final String SHARE_SOURCE_TUIJIAN = "7";//推荐成功


    //分享图标
    public static  final String IMG_URL = "http://img.sharehost.example/Blog/Icon-Small-50@2x.png";//分享图标
    /**
     * The two icon constants hold the same path, one over plain HTTP and one over HTTPS.
     */
    public static  final String IMG_URL_HTTPS = "https://img.sharehost.example/Blog/Icon-Small-50@2x.png";//见上

    public static  final String TARGET_URL = "http://www.sharehost.example/download1/for_app.html";//分享的目标网址


    private String title;//分享的标题
    private String content;//内容
    private String imgPath;//图标的路径
    private String url;//分享的网址
    private String result;//分享结果-分享成功还是失败
    private String share_source;//分享来源
    /**
     * Defaults to 1, the same value as SHARE_TARGET_WEIXIN, so a new item targets that channel
     * until setShare_target is called; the setter does not check that a new value is between 1 and
     * 5.
     */
    private int share_target =1;//分享对象，微信，朋友圈.......
    private String type;//分享的活动类型

    private String id;//id



   /**
    * Leaves every String field null; only share_target starts with a value.
    */
   public ShareItem(){


   }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }


    public String getShare_source() {
        return share_source;
    }



    public void setShare_source(String share_source) {
        this.share_source = share_source;
    }



    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    public int getShare_target() {
        return share_target;
    }

    public void setShare_target(int share_target) {
        this.share_target = share_target;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
