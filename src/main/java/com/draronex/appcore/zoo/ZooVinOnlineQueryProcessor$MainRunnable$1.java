/*
 * Captures the generic type StateResult<String> so fastjson can deserialize a response with its
 * type argument kept; holds the outer runnable.
 */
package com.draronex.appcore.zoo;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.StateResult;

class ZooVinOnlineQueryProcessor$MainRunnable$1 extends TypeReference<StateResult<String>> {
   public final ZooVinOnlineQueryMainRunnable this$1;

   public ZooVinOnlineQueryProcessor$MainRunnable$1(ZooVinOnlineQueryMainRunnable outer) {
      this.this$1 = outer;
   }
}
