/*
 * Generates random 128-bit AES keys as Base64 text, encrypts and decrypts byte arrays with the JCE
 * Cipher using such keys, and can list every security provider's service types and algorithms as
 * text. createKey hands its key out through Tool.toBase64, while encrypt and decrypt rebuild key
 * bytes from a string with Tool.toByte. The three crypto methods throw no checked exceptions: each
 * failure is logged through Logcat.e under the tag field and leaves the key or result null.
 */
package su.prineno.app.stations.tool;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AES
{
   /**
    * Serves both as the KeyGenerator algorithm and as the Cipher transformation; since no mode or
    * padding is named, the provider's defaults for AES apply, and encrypt and decrypt agree only
    * because they share this string.
    */
   private static final String ALGORITHM = "AES";
   private static final String INSTANCE = "AES";
   static final String tag = AES.class.getSimpleName();

/////////////////////////////////////////////////////// 128-bit key generator, returned as Base64
	public static String createKey()
	{
		byte[] skey = null;
		SecureRandom		sr;
		KeyGenerator		kgen;
		SecretKey			secret_key;

		try
		{
			// If no provider offers SHA1PRNG, this throws, and the catch below leaves skey null.
			sr = SecureRandom.getInstance( "SHA1PRNG" );
			// seed the generator with 16 freshly generated random bytes
			byte[] seed = sr.generateSeed( 16 );
			sr.setSeed( seed );

			kgen = KeyGenerator.getInstance( ALGORITHM );
			// A 128-bit size makes getEncoded return 16 bytes.
			kgen.init( 128, sr );
			// symmetric key (The same key that encrypts is the same key used to decrypt).
			secret_key = kgen.generateKey();

			skey = secret_key.getEncoded();
		}
		catch ( Exception e )
		{
			// The failure is only logged, so Tool.toBase64 then receives a null array.
			Logcat.e( tag, "AES secret key spec error" );
		}

		return Tool.toBase64( skey );
	}

/////////////////////////////////////////////////////// encryption
	public static byte[] encrypt( byte[] data, String key )
	{
		Cipher c;
		byte[] encodedBytes = null;
		
		try
		{
			c = Cipher.getInstance( ALGORITHM );
			// AES accepts 16, 24 or 32 key bytes; any other length makes init throw
			// InvalidKeyException, which is logged and leaves the result null.
			c.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( Tool.toByte( key ), ALGORITHM) );
			encodedBytes = c.doFinal( data );
		}
		catch ( NoSuchAlgorithmException e )
		{
			Logcat.e( tag, "No installed provider can provide the transformation, or it is null, empty or in an invalid format. [ " + e.getMessage() + " ]" );
		}
		catch ( NoSuchPaddingException e )
		{
			Logcat.e( tag, "No installed provider can provide the padding scheme in the transformation [ " + e.getMessage() + " ]" );
		}
		catch ( InvalidKeyException e )
		{
			Logcat.e( tag, "The specified key can not be used to initialize this cipher instance [ " + e.getMessage() + " ]" );
		}
		catch ( IllegalBlockSizeException e )
		{
			Logcat.e( tag, "The size of the resulting bytes is not a multiple of the cipher block size [ " + e.getMessage() + " ]" );
		}
		catch ( BadPaddingException e )
		{
			Logcat.e( tag, "The padding of the data does not match the padding scheme [ " + e.getMessage() + " ]" );
		}
		catch ( IllegalStateException e )
		{
			Logcat.e( tag, "This cipher instance is not initialized for encryption or decryption [ " + e.getMessage() + " ]" );
		}
			
		// Null after any caught exception, so callers must check it; unchecked exceptions are not
		// caught and reach the caller.
		return encodedBytes;
	}
   
/////////////////////////////////////////////////////// decryption
	public static byte[] decrypt( byte[] encodedBytes, String key )
	{
		Cipher c;
		byte[] decodedBytes = null;

		try
		{
			c = Cipher.getInstance( ALGORITHM );
			// Needs the same key string that encrypted the data.
			c.init( Cipher.DECRYPT_MODE, new SecretKeySpec( Tool.toByte( key ), ALGORITHM ) );
			decodedBytes = c.doFinal( encodedBytes );
		}
		catch ( NoSuchAlgorithmException e )
		{
			Logcat.e( tag, "No installed provider can provide the transformation, or it is null, empty or in an invalid format. [ " + e.getMessage() + " ]" );
		}
		catch ( NoSuchPaddingException e )
		{
			Logcat.e( tag, "No installed provider can provide the padding scheme in the transformation [ " + e.getMessage() + " ]" );
		}
		catch ( InvalidKeyException e )
		{
			Logcat.e( tag, "The specified key can not be used to initialize this cipher instance [ " + e.getMessage() + " ]" );
		}
		catch ( IllegalBlockSizeException e )
		{
			Logcat.e( tag, "The size of the resulting bytes is not a multiple of the cipher block size [ " + e.getMessage() + " ]" );
		}
		catch ( BadPaddingException e )
		{
			Logcat.e( tag, "The padding of the data does not match the padding scheme [ " + e.getMessage() + " ]" );
		}
		catch ( IllegalStateException e )
		{
			Logcat.e( tag, "This cipher instance is not initialized for encryption or decryption [ " + e.getMessage() + " ]" );
		}

		return decodedBytes;
	}
   
////////////////////////////////////
   public String ListSupportedAlgorithms()
   {
      String result = "";
      Provider[] providers = Security.getProviders();
      
      for ( int p = 0; p < providers.length; p++)
      {
         // Keys include service entries such as Cipher.AES, alias entries such as
         // Alg.Alias.Cipher.X, and attribute entries with a space before the attribute name.
         Set<Object> ks = providers[p].keySet();
         Set<String> servicetypes =  new TreeSet<String>();
         Iterator<Object> it = ks.iterator();
         
         while ( it.hasNext() )
         {
            // Keeping the text before the first space folds attribute entries into their service
            // entry.
            String k = it.next().toString().split( " " )[ 0 ];
            if ( k.startsWith( "Alg.Alias." ) )
               k = k.substring( 10 );
            // The service type is the text before the first dot; the TreeSet sorts them and drops
            // duplicates.
            servicetypes.add( k.substring( 0, k.indexOf( '.' ) ) );
         }
 
         int s = 1;
         Set<String> algorithms = null;
         Iterator<String> its = servicetypes.iterator();
         Iterator<String> ita = null;
 
         while ( its.hasNext() )
         {
            String stype = its.next();
            algorithms = new TreeSet<String>();
            it = ks.iterator();
            
            while ( it.hasNext() )
            {
               String k = it.next().toString().split( " " )[ 0 ];
               // For service type Cipher, Cipher.AES gives AES, and Alg.Alias.Cipher.X is cut
               // after 6 + 11 = 17 characters, the 10 of Alg.Alias. plus the name and its dot,
               // giving X.
               if ( k.startsWith( stype + "." ) )
                  algorithms.add( k.substring( stype.length() + 1 ) );
               else if ( k.startsWith( "Alg.Alias." + stype + "." ) )
                  algorithms.add( k.substring( stype.length() + 11 ) );
            }
             
            int a = 1;
            ita = algorithms.iterator();
 
            while ( ita.hasNext() )
            {
               // Counters start at 1 and restart per provider and per service type, giving lines
               // like [P#1:name][S#2:Cipher][A#3:AES].
               result += "[P#" + (p + 1) + ":" + providers[ p ].getName() + "]" +
               "[S#" + s + ":" + stype + "]" +
               "[A#" + a + ":" + ita.next() + "]\n";
               a++;
            }
 
            s++;
         }
      }
      return result;
   }
}
