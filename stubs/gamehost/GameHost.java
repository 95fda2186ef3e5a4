// Stand-in for the game's server, registered for https by the tests' META-INF/services: it answers game-host.example's
// /<path> from <path>.json here (or in the folder named by the property gamehost.dir); a missing file fails as a 404.
package gamehost;

import java.io.*;
import java.net.*;
import java.net.spi.URLStreamHandlerProvider;

public class GameHost extends URLStreamHandlerProvider {
  @Override public URLStreamHandler createURLStreamHandler(String protocol){ return !"https".equals(protocol)?null:new URLStreamHandler(){ @Override protected URLConnection openConnection(URL u) throws IOException {
    if(!"game-host.example".equals(u.getHost())) throw new IOException("No network here: "+u.getHost());
    return new HttpURLConnection(u){ @Override public void connect(){} @Override public void disconnect(){} @Override public boolean usingProxy(){ return false; }
      @Override public InputStream getInputStream() throws IOException { return new FileInputStream(new File(System.getProperty("gamehost.dir","stubs/gamehost"),u.getPath()+".json")); } }; } }; }
}
