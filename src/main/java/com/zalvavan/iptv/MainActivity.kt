/*
 * Picks the home screen once in onCreate. The device check runs before setContent and its result
 * is captured, so recomposition keeps the same screen. Both screens get the same IptvApp instance,
 * cast from application.
 */
package com.zalvavan.iptv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.zalvavan.iptv.ui.PhoneHome
import com.zalvavan.iptv.ui.TvHome
import com.zalvavan.iptv.ui.theme.ZalvaVanTheme

/** 启动页：电视/盒子显示 TvHome，其余设备显示 PhoneHome。 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as IptvApp
        val tv = isTelevisionDevice()
        setContent {
            ZalvaVanTheme {
                if (tv) TvHome(app) else PhoneHome(app)
            }
        }
    }
}
