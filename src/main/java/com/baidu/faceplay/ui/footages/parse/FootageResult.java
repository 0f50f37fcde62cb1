/*
 * Holds one parsed page of footage, its paging info and its video materials, and createParser
 * supplies the FootageParser that builds it.
 */
package com.baidu.faceplay.ui.footages.parse;

import com.baidu.faceplay.model.PagingInfo;
import com.baidu.faceplay.ui.videomaterial.path.VideoMaterial;
import com.taldatec.request.ResponseParser;

import java.util.List;

public class FootageResult {
    public PagingInfo meta;
    public List<VideoMaterial> materials;
    
    public static ResponseParser<String, FootageResult> createParser() {
        return new FootageParser();
    }
}
