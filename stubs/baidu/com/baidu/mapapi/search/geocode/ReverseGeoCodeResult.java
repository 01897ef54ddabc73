// Stand-in for the Baidu map SDK's geocode types that TackNew uses; not the real SDK.
package com.baidu.mapapi.search.geocode;

public class ReverseGeoCodeResult {
}
