/*
 * Plain stand-in for the NUI speech SDK's keyword result; the app only passes it on.
 */
package com.alibaba.idst.nui;

public class KwsResult {
}
