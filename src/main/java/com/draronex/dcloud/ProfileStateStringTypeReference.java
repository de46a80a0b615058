/*
 * Captures StateResult<String> as a fastjson TypeReference and keeps the ProfileCloudService
 * passed at construction.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.StateResult;

class ProfileStateStringTypeReference extends TypeReference<StateResult<String>> {
    public final ProfileCloudService service;

    public ProfileStateStringTypeReference(ProfileCloudService service){
        this.service = service;
    }
}
