package com.quatatec;

import com.quatatec.util.BusinessTypeEnum;
import com.quatatec.util.DateUtils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The business type lookup and the date conversions that nothing in the handlers calls yet.
 */
class UtilTest {

    @Test
    void businessTypeNameIsFoundByItsType() {
        assertEquals("积分调整增积分", BusinessTypeEnum.getIntegralTypeName("5"));
    }

    @Test
    void datesThatDoNotParseGiveNoDate() {
        // Text that does not parse gives "" rather than an exception, in both directions.
        assertEquals("", DateUtils.stampToDate("2026-12-01"));
        assertEquals("", DateUtils.dateToStamp("Dec 2026"));
    }
}
