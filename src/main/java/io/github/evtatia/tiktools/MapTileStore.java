package io.github.evtatia.tiktools;

import java.util.Locale;

final class MapTileStore {
  private final java.io.File directory;
  MapTileStore(android.content.Context context) {
    directory=new java.io.File(context.getCacheDir(),"map-tiles"); directory.mkdirs();
  }

  android.graphics.Bitmap load(String url) throws Exception {
    // cache files are named after the SHA-256 of the tile URL
    byte[] keyBytes=java.security.MessageDigest.getInstance("SHA-256")
      .digest(url.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    // The 32 digest bytes become 64 lowercase hex characters.
    StringBuilder key=new StringBuilder(); for(byte b:keyBytes)key.append(String.format(Locale.ROOT,"%02x",b&0xff));
    java.io.File image=new java.io.File(directory,key+".png"),meta=new java.io.File(directory,key+".json");
    org.json.JSONObject metadata=new org.json.JSONObject();
    // Unreadable metadata counts as empty, which makes the tile look expired.
    if(meta.isFile()){try{metadata=new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(meta.toPath()),
      java.nio.charset.StandardCharsets.UTF_8));}catch(Exception invalidCache){}}
    // A fresh cached tile is returned without any request; if it cannot be decoded, both files are
    // dropped and the tile is fetched again.
    if(image.isFile()&&metadata.optLong("expires")>System.currentTimeMillis()){
      android.graphics.Bitmap cached=decode(image);if(cached!=null)return cached;image.delete();meta.delete();metadata=new org.json.JSONObject();
    }
    java.net.HttpURLConnection connection=(java.net.HttpURLConnection)new java.net.URL(url).openConnection();
    connection.setConnectTimeout(7000);connection.setReadTimeout(9000);
    connection.setRequestProperty("User-Agent","TikTools/0.4.1 (io.github.exampleuser.tiktools; Android interactive map)");
    // Conditional headers are sent only when a local image exists, because a 304 reply is served
    // from that file.
    if(image.isFile()){
      if(!metadata.optString("etag").isEmpty())connection.setRequestProperty("If-None-Match",metadata.optString("etag"));
      if(metadata.optLong("modified")>0)connection.setIfModifiedSince(metadata.optLong("modified"));
    }
    try{
      // Any other status throws, and the caller then applies its retry backoff.
      int status=connection.getResponseCode();if(status!=200&&status!=304)throw new java.io.IOException("Map HTTP "+status);
      String cacheControl=connection.getHeaderField("Cache-Control");long expires=connection.getExpiration();
      java.util.regex.Matcher age=java.util.regex.Pattern.compile("(?i)(?:^|,)\\s*max-age=(\\d+)")
        .matcher(cacheControl==null?"":cacheControl);
      // max-age takes precedence over Expires and is capped at one year, e.g. max-age=86400 gives
      // now + 86,400,000 ms.
      if(age.find())expires=System.currentTimeMillis()+Math.min(365L*24*60*60,Long.parseLong(age.group(1)))*1000;
      // Without max-age or Expires the tile is kept for 7 days.
      if(expires<=0)expires=System.currentTimeMillis()+7L*24*60*60*1000;
      boolean store=cacheControl==null||!cacheControl.toLowerCase(Locale.ROOT).contains("no-store");
      android.graphics.Bitmap bitmap;
      if(status==200){
        // One byte past the 2 MiB limit is read so an oversized body is caught without reading all
        // of it.
        byte[] bytes;try(java.io.InputStream input=connection.getInputStream()){bytes=input.readNBytes(2*1024*1024+1);}
        if(bytes.length>2*1024*1024)throw new java.io.IOException("Tile too large");
        bitmap=android.graphics.BitmapFactory.decodeByteArray(bytes,0,bytes.length);
        if(bitmap==null)throw new java.io.IOException("Invalid tile");
        if(store)atomic(image,bytes);
      }else{
        bitmap=decode(image);if(bitmap==null)throw new java.io.IOException("Missing cached tile");
      }
      // On a 304 the old ETag and Last-Modified are kept if the reply omits them.
      if(store)atomic(meta,new org.json.JSONObject().put("expires",expires)
        .put("etag",connection.getHeaderField("ETag")==null?metadata.optString("etag"):connection.getHeaderField("ETag"))
        .put("modified",Math.max(connection.getLastModified(),metadata.optLong("modified")))
        .toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
      // DENSITY_NONE keeps the bitmap from being scaled by screen density.
      bitmap.setDensity(android.graphics.Bitmap.DENSITY_NONE); return bitmap;
    }finally{connection.disconnect();}
  }

  private static android.graphics.Bitmap decode(java.io.File file) {
    android.graphics.Bitmap bitmap=android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath());
    if(bitmap!=null)bitmap.setDensity(android.graphics.Bitmap.DENSITY_NONE); return bitmap;
  }
  private static void atomic(java.io.File target,byte[] bytes) throws Exception {
    // The bytes are first written in full to a temporary file in the same directory, so a failed
    // write never leaves a partial file under the target name; the finally block removes the
    // temporary file if the move did not happen.
    java.io.File temporary=java.io.File.createTempFile("tile-",".part",target.getParentFile());
    try{java.nio.file.Files.write(temporary.toPath(),bytes);java.nio.file.Files.move(temporary.toPath(),target.toPath(),
      java.nio.file.StandardCopyOption.REPLACE_EXISTING);}finally{temporary.delete();}
  }
}
