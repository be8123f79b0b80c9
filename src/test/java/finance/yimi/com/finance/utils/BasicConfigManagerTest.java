/*
 * Checks that BasicConfigManager serves instructions stored in the yimi_fina_config table. A row
 * is written straight to the table with raw SQL, then reload is called, then lookups are made by
 * category. The insert has to come before reload for the lookup to find the row.
 */
package finance.yimi.com.finance.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import finance.yimi.com.finance.module.BasicConfig;

import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BasicConfigManagerTest {

    @Test
    public void reloadServesTheTextsStoredInTheConfigTable() {
        Context context = RuntimeEnvironment.getApplication();
        FinalDb db = DBUtils.getInstance().getFinalDb(context);
        // as SplashActivity.loadConfig stores a document_info entry
        db.checkTableExist(BasicConfig.class);
        db.getSQLiteDatabase().execSQL("insert into yimi_fina_config (category, instruction) VALUES (?, ?)",
                new Object[]{"11", "周薪暂未开通"});

        // Reload runs after the insert, so category 11 resolves to its stored text. Category 12
        // was never inserted and comes back null.
        BasicConfigManager.reload(context);
        assertEquals("周薪暂未开通", BasicConfigManager.findInstruction("11"));
        assertNull(BasicConfigManager.findInstruction("12"));
    }
}
