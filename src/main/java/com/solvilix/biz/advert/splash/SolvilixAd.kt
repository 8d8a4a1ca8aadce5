package com.solvilix.biz.advert.splash

import app.overlay.ActivityEvents
import app.overlay.OverlayPresenter

/**
 *
 * 开屏广告
 *
 */
class SolvilixAd : OverlayPresenter, ActivityEvents {
}
