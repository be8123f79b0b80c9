/*
 * Decides on launch between the feature guide and the splash screen, and on the splash path
 * preloads local data before opening MainActivity. A worker task syncs the local province, city
 * and area tables, then posts paged area-change and document-list requests. Each of the three jobs
 * sets its own bit in flagsDone when it ends, on success or failure. The worker waits with random
 * short sleeps until all bits are in or ten seconds have passed, then opens the main screen.
 * Server marks saved in SettingsStore are sent with the next requests.
 */
package finance.yimi.com.finance;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.devilwwj.featureguide.WelcomeGuideActivity;
import com.devilwwj.featureguide.utils.PrefUtils;

import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.config.VolleyErrorListener;
import finance.yimi.com.finance.module.Area;
import finance.yimi.com.finance.module.BasicConfig;
import finance.yimi.com.finance.module.City;
import finance.yimi.com.finance.module.Province;
import finance.yimi.com.finance.province.AreaData;
import finance.yimi.com.finance.province.CityData;
import finance.yimi.com.finance.province.ProvinceData;
import finance.yimi.com.finance.response.BaseJsonResponseHandler;
import finance.yimi.com.finance.utils.BasicConfigManager;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.DBUtils;
import finance.yimi.com.finance.utils.SettingsStore;
import finance.yimi.com.finance.utils.TaskScheduler;
import finance.yimi.com.finance.utils.VolleyHelper;
import finance.yimi.com.finance.utils.WindowHelper;

import java.util.ArrayList;
import java.util.Random;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.db.table.TableInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BasicActivity {
    /**
     * Bits for the three preload jobs; flagAll is their OR, 1|2|4 = 7.
     */
    int flagDatabase = 1;
    int flagAreas = 2;
    int flagConfig = 4;
    final int flagAll = 7;
    /**
     * Written by the database step on the worker and by the network callbacks, and read in the
     * worker's wait loop; volatile makes each write visible to that loop.
     */
    volatile int flagsDone = 0;
    /**
     * Upper bound in milliseconds on a single random sleep in the wait loop.
     */
    private final long splashDelay = 3000L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While first_open reads false the guide screen replaces this one and no preload runs.
        if (!PrefUtils.getBoolean(this, "first_open")) {
            Intent intent = new Intent(this, WelcomeGuideActivity.class);
            startActivity(intent);
            finish();
        } else {
            setContentView(R.layout.index_activity);
            startPreload();
        }
    }

    /**
     * Called from the scheduler's worker thread once the wait loop ends; finish removes the splash
     * so back does not return to it.
     */
    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void startPreload() {
        WindowHelper.setFullScreen(this, true);
        TaskScheduler.submit(new Runnable() {
            @Override
            public void run() {
                // syncDatabase finishes here, while loadAreas and loadConfig only post requests,
                // so their bits usually arrive during the loop below.
                long startTime = System.currentTimeMillis();
                syncDatabase();
                loadAreas();
                loadConfig();
                long cost = System.currentTimeMillis() - startTime;

                // Each pass sleeps a random time in [0, min(cost, 3000)] ms: cost 400 gives 0 to
                // 400 ms, cost 5000 gives 0 to 3000 ms. The +1 keeps the bound positive when cost
                // is 0.
                while (flagsDone != flagAll) {
                    int rand = new Random().nextInt(Math.min((int) cost, (int) splashDelay) + 1);
                    if (cost > 10000L) {
                        // Time-out after more than 10 s since startTime: MainActivity opens with
                        // whatever data has been stored so far.
                        break;
                    }
                    try {
                        // 随机的等待若干时间
                        Thread.sleep(rand);
                    } catch (InterruptedException e) {
                        // An interrupt only cuts one sleep short; the loop carries on.
                        e.printStackTrace();
                    }
                    cost = System.currentTimeMillis() - startTime;
                }
                openMainActivity();
            }
        });
    }
    /**
     * If the area table exists but lacks one fixed area row, extra area rows are added; any of the
     * three tables that is missing is created and seeded inside one transaction. The database bit
     * is set in finally, so an exception here cannot hold the splash until the time-out.
     */
    private void syncDatabase() {
        DBUtils.getInstance().checkUpdate(getApplicationContext());
        FinalDb db = DBUtils.getInstance().getFinalDb(getApplicationContext());
        try {
            boolean areaTableExist = db.tableIsExist(TableInfo.get(Area.class));
            boolean cityTableExist = db.tableIsExist(TableInfo.get(City.class));
            boolean provinceTableExist = db.tableIsExist(TableInfo.get(Province.class));

            if (areaTableExist) {
                ArrayList<Area> areaList = (ArrayList<Area>) db.findAllByWhere(Area.class, "area = '" + "金坛区" + "'");
                if (areaList == null || areaList.size() <= 0) {
                    AreaData.addAreaList(db.getSQLiteDatabase());
                }
            }
            if (!areaTableExist || !cityTableExist || !provinceTableExist) {
                SQLiteDatabase sqLiteDatabase = db.getSQLiteDatabase();
                // setTransactionSuccessful before endTransaction commits all creates and seeds
                // together; ending without it rolls them back.
                sqLiteDatabase.beginTransaction();
                // Each table is checked again so only the missing ones are created and filled.
                if (!db.tableIsExist(TableInfo.get(Area.class))) {
                    db.checkTableExist(Area.class);
                    AreaData.initAreaList(sqLiteDatabase);
                }
                if (!db.tableIsExist(TableInfo.get(City.class))) {
                    db.checkTableExist(City.class);
                    CityData.initCityList(sqLiteDatabase);
                }
                if (!db.tableIsExist(TableInfo.get(Province.class))) {
                    db.checkTableExist(Province.class);
                    ProvinceData.initProvinceList(sqLiteDatabase);
                }
                sqLiteDatabase.setTransactionSuccessful();
                sqLiteDatabase.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            addDoneFlag(flagDatabase);
        }
    }
    private void addDoneFlag(int flag) {
        flagsDone = flagsDone | flag;
    }

    /**
     * Fetches one page of area changes and applies them to the local tables. When the reply says
     * more pages follow it calls itself for the next page, so the areas bit is set only after the
     * last page, on a non-200 reply or on a network error.
     */
    public void loadAreas() {
        // Incremented before the request, so the first call asks for page 1 and each recursive
        // call asks for the next page.
        areaPage++;
        //服务器标识
        String mark = SettingsStore.getInstance(this).getString("area_info_mark", "d4262ede5f320ac99a82dfc36f877a97");
        // The stored mark, or the built-in default before any is saved, is sent unchanged on every
        // page of this run; it is replaced only after the last page.
        postRequest(ApiUrls.getAreaInfoUrl(), VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
            @Override
            public Context getContext() {
                return SplashActivity.this;
            }
            @Override
            public void onResult(JSONObject jsonObject, int errorCode, int errorLevel) {
                super.onResult(jsonObject, errorCode, errorLevel);
                if (200 == errorCode) {
                    final JSONArray areaList = jsonObject.optJSONArray("area_list"); //json格式的地区列表
                    if (areaList != null && areaList.length() > 0) {
                        //获取Application级别的FinalDb数据库
                        FinalDb finalDb = DBUtils.getInstance().getFinalDb(getContext().getApplicationContext());
                        //循环处理地区列表
                        for (int i = 0; i < areaList.length(); i++) {
                            try {
                                // getJSONObject throws when an element is not an object; the catch
                                // below drops that element and moves to the next.
                                String area_id = areaList.getJSONObject(i).optString("area_id","");  //获取地区id
                                String area_name = areaList.getJSONObject(i).optString("area_name","");  //获取地区名称
                                String pre_area_id = areaList.getJSONObject(i).optString("pre_area_id",""); //获取父地区id
                                String area_type = areaList.getJSONObject(i).optString("type",""); //获取地区类型
                                String area_action = areaList.getJSONObject(i).optString("action",""); //获取地区操作类型（增、删、改）
                                SQLiteDatabase sqliteDatabase = finalDb.getSQLiteDatabase();
                                if (area_action != null) {
                                    if (area_type != null) {
                                        // Action "0" deletes by id: type 1 from hat_province, 2
                                        // from hat_city, 3 or 4 from hat_area; other types do
                                        // nothing.
                                        if (area_action.equals("0")) {
                                            //删除操作：
                                            StringBuffer str = new StringBuffer();
                                            if (area_type.equals("1")) {
                                                str.append("provinceID").append(" = ").append("?");
                                                sqliteDatabase.delete("hat_province", str.toString(), new String[]{area_id});
                                            } else if (area_type.equals("2")) {
                                                str.append("cityID").append(" = ").append("?");
                                                sqliteDatabase.delete("hat_city", str.toString(), new String[]{area_id});
                                            } else if (area_type.equals("3") || area_type.equals("4")) {  //地区本身、地区top
                                                str.append("areaID").append(" = ").append("?");
                                                sqliteDatabase.delete("hat_area", str.toString(), new String[]{area_id});
                                            }
                                        } else if (area_action.equals("1")) {
                                            //更新操作：
                                            if (area_type.equals("1")) { //省市操作
                                                // Single quotes in the id are doubled for this where
                                                // clause, so O'B becomes 'O''B'. If a row exists its
                                                // name is updated, otherwise a row is inserted;
                                                // update actions for types 3 and 4 do nothing.
                                                ArrayList<Province> provinceList = (ArrayList<Province>) finalDb.findAllByWhere(Province.class, "provinceID = " + "'" + area_id.replace("'", "''") + "'");
                                                if (provinceList != null && provinceList.size() > 0) {
                                                    provinceList.clear();
                                                    sqliteDatabase.execSQL("update hat_province set " + "province" + "=?" + " where " + "provinceID" + "=?", new Object[]{area_name, area_id});
                                                } else {
                                                    sqliteDatabase.execSQL("insert into hat_province " + " (provinceID, province) VALUES " + "(?, ?)", new Object[]{area_id, area_name});
                                                }
                                            } else if (area_type.equals("2")) { //地区操作
                                                ArrayList<City> cityList = (ArrayList<City>) finalDb.findAllByWhere(City.class, "cityID = " + "'" + area_id.replace("'", "''") + "'");
                                                if (cityList != null && cityList.size() > 0) {
                                                    cityList.clear();
                                                    // Cities also store pre_area_id in father, on both
                                                    // update and insert.
                                                    sqliteDatabase.execSQL("update hat_city set " + "city" + "=?"
                                                            + "," + "father" + "=?" + " where " + "cityID" + "=?", new Object[]{area_name, pre_area_id, area_id});
                                                } else {
                                                    sqliteDatabase.execSQL("insert into hat_city " + " (cityID, city, father) VALUES " + "(?, ?, ?)", new Object[]{area_id, area_name, pre_area_id});
                                                }
                                            } else if (area_type.equals("3")) { //areas
                                            } else if (area_type.equals("4")) { //areas top
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                    /*
                     * 判断未完成
                     */
                    boolean morePages = (jsonObject.optInt("is_end", 1) == 0 ? true : false);
                    // is_end defaults to 1, so a reply without it ends paging; only 0 asks for
                    // another page.
                    if (morePages) {
                        loadAreas();
                    } else {
                        addDoneFlag(flagAreas);
                        // Saved only when non-blank, so an empty end mark keeps the previous one
                        // for the next launch.
                        String endMark = jsonObject.optString("mark", "");
                        if (CommonUtils.isNotBlank(endMark)) { //保存本次查询结束标记
                            SettingsStore.getInstance(getContext()).putString("area_info_mark", endMark);
                        }
                    }
                } else {
                    // A non-200 reply ends area loading without changing the saved mark.
                    addDoneFlag(flagAreas);
                }
            }
        }), new VolleyErrorListener(){
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                addDoneFlag(flagAreas);
                super.onErrorResponse(volleyError);
            }
        }, "mark", mark, "page", ""+areaPage
        );
    }

    /**
     * Fetches the document list, replaces each category's stored instruction, then reloads
     * BasicConfigManager. It asks for one page per call and sets the config bit on any reply or
     * error.
     */
    public void loadConfig() {
        // Incremented first, so the request sends page 1.
        configPage++;
        String mark = SettingsStore.getInstance(this).getString("config_info_mark", "7043aeb87c1586738bc2d0533b7c9001");
        postRequest(ApiUrls.getDocumentInfoUrl(), VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
            @Override
            public Context getContext() {
                return SplashActivity.this;
            }
            @Override
            public void onResult(JSONObject jsonObject, int errorCode, int errorLevel) {
                super.onResult(jsonObject, errorCode, errorLevel);
                if (200 == errorCode) {
                    String config_mark = jsonObject.optString("mark", ""); //服务器标识
                    int config_page = jsonObject.optInt("current_page", -1);
                    // Unlike the area mark, this one is saved as soon as a 200 reply arrives,
                    // before the entries are written.
                    if (CommonUtils.isNotBlank(config_mark)) {
                        SettingsStore.getInstance(getContext()).putString("config_info_mark", config_mark);
                    }
                    //Json格式的系统配置列表
                    JSONArray configList = jsonObject.optJSONArray("document_list");
                    if (configList != null && configList.length() > 0) {
                        FinalDb finalDb = DBUtils.getInstance().getFinalDb(getContext().getApplicationContext());
                        //循环处理系统配置列表
                        for (int i = 0; i < configList.length(); i++) {
                            try {
                                String category = configList.getJSONObject(i).optString("category","");
                                String instruction = configList.getJSONObject(i).optString("instruction","");
                                SQLiteDatabase sqLiteDatabase = finalDb.getSQLiteDatabase();
                                if (category != null && instruction != null) {
                                    // Creates the table if needed; the delete then insert keeps
                                    // one row per category, so two entries with the same category
                                    // leave only the later one.
                                    finalDb.checkTableExist(BasicConfig.class);
                                    sqLiteDatabase.execSQL("delete from " + " yimi_fina_config " + " where " + " category " + " = ?", new Object[]{category});
                                    sqLiteDatabase.execSQL("insert into yimi_fina_config" + " (category, instruction) VALUES " + "(?, ?)", new Object[]{category, instruction});
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Runs after any 200 reply, even with an empty list, so the in-memory config
                    // is rebuilt from the table.
                    BasicConfigManager.reload(getContext());
                }
                // Set after both 200 and other codes, so this job never holds the splash by
                // itself.
                addDoneFlag(flagConfig);
            }
        }), new VolleyErrorListener(){
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                addDoneFlag(flagConfig);
                super.onErrorResponse(volleyError);
            }
        }, "mark", mark, "page", ""+configPage);
    }


    /**
     *   网络访问相关变量
     */
    private int configPage = 0;
    /**
     * Page counters, like configPage just above, start at 0 and only grow while this activity
     * lives; each request bumps its counter before sending.
     */
    private int areaPage = 0;


}
