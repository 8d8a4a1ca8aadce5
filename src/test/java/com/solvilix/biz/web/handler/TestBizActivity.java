package com.solvilix.biz.web.handler;

import com.solvilix.biz.common.BizActivity;

/** A plain screen of the app (BizActivity) to host a test page. */
public class TestBizActivity extends BizActivity {
}
