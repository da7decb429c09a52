package com.cashfree.pg.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cashfree.pg.base.logger.CFLoggerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void loggerWritesOnlyAtOrAboveItsLevel() {
        CFLoggerService logger = CFLoggerService.getInstance();
        ShadowLog.clear();
        logger.d("Tag", "hidden at the default INFO level");
        logger.i("Tag", "info");
        logger.setLoggingLevel(CFLoggerService.ERROR);
        logger.w("Tag", "hidden at ERROR");
        logger.e("Tag", "error");
        logger.setLoggingLevel(CFLoggerService.INFO);
        assertEquals(2, ShadowLog.getLogsForTag("Tag").size());
        assertEquals("info", ShadowLog.getLogsForTag("Tag").get(0).msg);
        assertEquals("error", ShadowLog.getLogsForTag("Tag").get(1).msg);
    }

    @Test
    public void textAndColourChecks() {
        assertTrue(CFTextUtil.isEmpty(null));
        assertTrue(CFTextUtil.isEmpty("  "));
        assertFalse(CFTextUtil.isEmpty(" a "));
        assertTrue(ColorValidationUtil.isValidColor("#6A3FD3"));
        assertTrue(ColorValidationUtil.isValidColor("#806A3FD3"));
        assertFalse(ColorValidationUtil.isValidColor("#6A3FD"));
        assertFalse(ColorValidationUtil.isValidColor("purple-ish"));
    }
}
