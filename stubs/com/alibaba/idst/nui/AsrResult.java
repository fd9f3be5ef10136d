/*
 * Plain stand-in for the NUI speech SDK's recognition result.
 */
package com.alibaba.idst.nui;

public class AsrResult {
    public boolean finish;
    public String asrResult;
}
