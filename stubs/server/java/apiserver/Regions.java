// Part of the local API server that stands in for the app's backend (config/ApiUrls.BASE_URL); see ApiServer.
package apiserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Region names of the local API server, read from the app's own seed statements (province/ProvinceData.java,
 * CityData.java, AreaData.java: {@code insert into hat_city (id, cityID, city, father) VALUES (1,'110100','北京市','110000')})
 * so that both ends share one source; then the region changes of the seed (common/area_info.json) are applied.
 * A file that does not exist leaves its table empty: codes are then used where names are missing.
 */
final class Regions {

    private static final Pattern INSERT = Pattern.compile(
            "insert into hat_(province|city|area)\\s*\\(([^)]*)\\)\\s*VALUES\\s*\\(([^)]*)\\)", Pattern.CASE_INSENSITIVE);

    final Map<String, String> provinces = new HashMap<>();
    final Map<String, String> cities = new HashMap<>();
    final Map<String, String> cityFather = new HashMap<>();
    final Map<String, String> areas = new HashMap<>();
    /** Whether the app's seed statements gave provinces / cities (only then are codes checked). */
    private boolean provinceRows, cityRows;

    static Regions load(Path dir) {
        Regions r = new Regions();
        for (String f : new String[]{"ProvinceData.java", "CityData.java", "AreaData.java"}) {
            Path p = dir.resolve(f);
            if (!Files.isRegularFile(p)) continue;
            try {
                Matcher m = INSERT.matcher(Files.readString(p, StandardCharsets.UTF_8));
                while (m.find()) {
                    List<String> cols = split(m.group(2));
                    List<String> vals = split(m.group(3));
                    Map<String, String> row = new HashMap<>();
                    for (int k = 0; k < cols.size() && k < vals.size(); k++) row.put(cols.get(k), vals.get(k));
                    switch (m.group(1).toLowerCase()) {
                        case "province": r.put(1, row.get("provinceID"), row.get("province"), null); r.provinceRows = true; break;
                        case "city": r.put(2, row.get("cityID"), row.get("city"), row.get("father")); r.cityRows = true; break;
                        default: r.put(3, row.get("areaID"), row.get("area"), row.get("father"));
                    }
                }
            } catch (IOException e) {
                System.out.println("[apiserver] cannot read " + p + ": " + e);
            }
        }
        return r;
    }

    private static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        for (String part : s.split(",")) {
            String v = part.trim();
            if (v.startsWith("'") && v.endsWith("'") && v.length() >= 2) v = v.substring(1, v.length() - 1).replace("''", "'");
            out.add(v);
        }
        return out;
    }

    private void put(int type, String code, String name, String father) {
        if (code == null || name == null) return;
        if (type == 1) provinces.put(code, name);
        else if (type == 2) { cities.put(code, name); cityFather.put(code, father); }
        else areas.put(code, name);
    }

    /** One change as common/area_info.json serves it: type 1 province / 2 city / 3, 4 area; action 0 delete / 1 upsert. */
    void apply(Map<String, Object> change) {
        String type = String.valueOf(change.get("type"));
        String code = String.valueOf(change.get("area_id"));
        if ("0".equals(String.valueOf(change.get("action")))) {
            if ("1".equals(type)) provinces.remove(code);
            else if ("2".equals(type)) { cities.remove(code); cityFather.remove(code); }
            else areas.remove(code);
        } else {
            put("1".equals(type) ? 1 : "2".equals(type) ? 2 : 3, code, String.valueOf(change.get("area_name")),
                    String.valueOf(change.get("pre_area_id")));
        }
    }

    /** "" when the codes are fine, else what is wrong with them (checked only against tables the app's files gave). */
    String check(String province, String city) {
        if (provinceRows && !provinces.containsKey(province)) return "开户行所在省份有误";
        if (cityRows && (!cities.containsKey(city) || !province.equals(cityFather.get(city)))) return "开户行所在城市有误";
        return "";
    }

    /** The text for bc_address: province and city names (one name when they are the same, e.g. 北京市). */
    String address(String province, String city) {
        if (province.isEmpty() && city.isEmpty()) return "";
        String p = provinces.getOrDefault(province, province);
        String c = cities.getOrDefault(city, city);
        return p.equals(c) || c.isEmpty() ? p : p + c;
    }
}
