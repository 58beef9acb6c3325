/*
 * Holds a parent value and an optional child value for a cascading select, and exposes the child
 * as a nested map.
 */
package com.cydevia.synchronizer.proxy.jira.json;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class CascadingSelect{
   @Nullable
   private Object value;
   @Nullable
   private Object childValue;

   public CascadingSelect(){
	   
   }

   public CascadingSelect(Object value, Object childValue){
      this.value = value;
      this.childValue = childValue;
   }

   @Nullable
   public Map<String,Object> getChild(){
      return childValue == null ? null : Collections.singletonMap("value", childValue);
   }

   public Object getValue(){
      return value;
   }

   public void setValue(@Nullable Object value){
      this.value = value;
   }
   
   public void setChildValue(@Nullable Object childValue){
      this.childValue = childValue;
   }
}
