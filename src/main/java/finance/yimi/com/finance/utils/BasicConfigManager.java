/*
 * Caches BasicConfig rows from the FinalDb store in a static map keyed by category, so
 * findInstruction can read a category's instruction without a query. It returns null until init or
 * reload has filled the map.
 */
package finance.yimi.com.finance.utils;

import android.content.Context;

import finance.yimi.com.finance.module.BasicConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 客户端配置信息 保存在Map 中
 */
public class BasicConfigManager {

	public static Map<String, BasicConfig> configMap = new HashMap<String, BasicConfig>();

	/**
	 * 从FinalDB中 获取BasicConfig 分类 配置信息 存在 Map 中
	 * @param context
     */
	public static void init(Context context) {
		List<BasicConfig> list = DBUtils.getInstance().getFinalDb(context.getApplicationContext()).findAll(BasicConfig.class);
		if (list != null) {
			for (BasicConfig config : list) {
				// A later row with the same category replaces an earlier one. The map is not
				// cleared here, so entries for categories no longer in the database stay.
				configMap.put(config.getCategory(), config);
			}
		}
	}

	/**
	 *  重新 从FinalDB 中 获取信息到 configMap
	 * @param context
     */
	public static void reload(Context context) {
		List<BasicConfig> list = DBUtils.getInstance().getFinalDb(context.getApplicationContext()).findAll(BasicConfig.class);
		if (list != null) {
			// The map is cleared only once a non-null list arrives, so a null result keeps the
			// previous entries.
			configMap.clear();
			for (BasicConfig config : list) {
				configMap.put(config.getCategory(), config);
			}
		}
	}
	
	/**
	 * 检索配置信息
	 * @param category
	 * @return
	 */
	public static String findInstruction(String category) {
		return configMap != null && configMap.get(category) != null ?
                configMap.get(category).getInstruction() : null;
	}
}
