/*
 * True only when an active network exists and reports itself connected; no active network gives
 * false.
 */
package kr.jungrammer.common.utils

import android.content.Context
import android.net.ConnectivityManager

fun isNetworkReady(context: Context) =
    (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
