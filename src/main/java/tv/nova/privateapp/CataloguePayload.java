/*
 * Returns the catalogue item list from a JSON payload. A non-empty top-level "items" array is
 * passed through as is; otherwise the items of every row are merged into one new array.
 */
package tv.nova.privateapp;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Picks the top-level items, or flattens row items de-duplicated by id. */
final class CataloguePayload {
 /**
  * Each item is keyed by "listId", falling back to "id". Items with an empty key are dropped, and
  * only the first item with a given key is kept: rows [[a,b],[b,c]] give [a,b,c]. With neither
  * "items" nor "rows", the result is an empty array.
  */
 static JSONArray items(JSONObject payload){JSONArray top=payload.optJSONArray("items");if(top!=null&&top.length()>0)return top;JSONArray rows=payload.optJSONArray("rows");JSONArray result=new JSONArray();Set<String> seen=new HashSet<>();for(int r=0;rows!=null&&r<rows.length();r++){JSONObject row=rows.optJSONObject(r);JSONArray source=row==null?null:row.optJSONArray("items");for(int i=0;source!=null&&i<source.length();i++){JSONObject item=source.optJSONObject(i);if(item==null)continue;String id=item.optString("listId",item.optString("id"));if(!id.isEmpty()&&seen.add(id))result.put(item);}}return result;}}
