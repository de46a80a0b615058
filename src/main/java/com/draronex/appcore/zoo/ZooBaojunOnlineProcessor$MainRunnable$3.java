/*
 * Captures the generic type StateResult<String> so fastjson can deserialize a response with its
 * type argument kept; holds the outer runnable.
 */
package com.draronex.appcore.zoo;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.StateResult;

class ZooBaojunOnlineProcessor$MainRunnable$3 extends TypeReference<StateResult<String>> {
   public final ZooBaojunOnlineMainRunnable this$1;

   public ZooBaojunOnlineProcessor$MainRunnable$3(ZooBaojunOnlineMainRunnable outer) {
      this.this$1 = outer;
   }
}
