/*
 * Reads a resource whose header holds a UTF string, a boolean, a frame count and a frame length,
 * then reads count × length bytes. frameCount and frameLength stay in static fields, so callers
 * read them right after the call.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceReader{
   /**
    * Returns the data after the header, or null on any failure.
    */
   public static byte[] readResource(String filePath){
       InputStream is  = null;
       DataInputStream dis = null;
       try
       {
           is = filePath.getClass().getResourceAsStream(filePath);
           dis = new DataInputStream(is);
           // header: name and flag are skipped
           dis.readUTF();
           dis.readBoolean();
           frameCount = dis.readShort();
           frameLength = dis.readShort();

           int size = frameLength;
           // A count of 0 means a single block, so length 64 with count 0 reads 64 bytes and with
           // count 3 reads 192.
           if(frameCount != 0) size *= frameCount;

           fileData = new byte[size];
           dis.readFully(fileData);
       }
       catch(Exception e)
       {
           // A short stream makes readFully throw, which lands here.
           fileData = null;
       }
       finally{
           try{
               if (dis != null) dis.close();
               if (is != null) is.close();
           }
           catch(Exception e){

           }
       }
       return fileData;
   }
   public static int frameLength = 0;
   public static int frameCount = 0;
   private static byte[] fileData = null;
}
