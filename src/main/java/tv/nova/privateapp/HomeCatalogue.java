/*
 * Loads the home catalogue payload. Any path other than the streaming-charts home view is passed
 * straight to the API. For the home view, the chart response is used when it has at least one
 * usable item. Otherwise, or when the call fails for a reason other than an access status, a home
 * payload is built from /api/discover rows.
 */
package tv.nova.privateapp;

import android.net.Uri;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class HomeCatalogue {
  static boolean isHome(String path){ return path.startsWith("/api/streaming-charts?view=home"); }

  /**
   * Usable means at least one item has a non-blank title and a non-empty id, with listId as the
   * fallback for id.
   */
  static boolean usable(JSONObject payload){
    final JSONArray items=CataloguePayload.items(payload);
    for(int i=0;i<items.length();i++){
      final JSONObject item=items.optJSONObject(i);
      if(item!=null && !item.optString("title").trim().isEmpty() && !item.optString("id", item.optString("listId")).isEmpty())return true;
    }
    return false;
  }

  static JSONObject read(NovaApi api,String path) throws Exception {
    if(!isHome(path))return api.call(path,null);
    try{
      final JSONObject response=api.call(path,null); if(usable(response))return response;
    }catch(NovaApi.Failure e){
      // Access-related statuses are rethrown so the caller sees them instead of the fallback
      // content; all other failures fall through to the discover call.
      if(e.status==401||e.status==403||e.status==423||e.status==428)throw e;
    }catch(Exception ignored){}
    // When the profile parameter is absent, an empty string is sent.
    final String profile=null!=Uri.parse(path).getQueryParameter("profile")?Uri.parse(path).getQueryParameter("profile"):"";
    final JSONObject discover=api.call("/api/discover?view=home&profile="+NovaApi.encode(profile),null);
    final JSONArray rows=new JSONArray(),items=new JSONArray();
    final String[] keys={"recommended","recent","series","live"};
    final String[] names={"Recommended for you","Recently added","Series to discover","Live TV"};
    for(int r=0;r<keys.length;r++){
      final JSONArray source=discover.optJSONArray(keys[r]);
      if(null==source||source.length()==0)continue;
      // Each non-empty discover list becomes a row flagged as a fallback, and its items are also
      // flattened into the top-level items.
      rows.put(NovaApi.json("title",names[r],"fallback",true,"items",source));
      for(int i=0;i<source.length();i++){
        final JSONObject item=source.optJSONObject(i);
        if(null!=item)items.put(item);
      }
    }
    final JSONObject home=NovaApi.json("rows",rows,"items",items,"page",1,"pages",1);
    // Fails when the fallback also has no usable item.
    if(!usable(home))throw new IOException("Home is temporarily unavailable. Retry or browse Movies and Live TV.");
    return home;
  }
}
