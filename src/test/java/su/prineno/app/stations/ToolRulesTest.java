/*
 * Checks the map tile helpers and the crypto helpers by example. The tile test traces coordinates
 * through pixels, tiles and quadkeys and back; the crypto test wraps a fresh AES key with RSA and
 * round trips a payload with it.
 */
package su.prineno.app.stations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Test;

import su.prineno.app.stations.tool.AES;
import su.prineno.app.stations.tool.RSA;
import su.prineno.app.stations.tool.TileSystem;

public class ToolRulesTest {

	@Test
	public void tileSystemRoundTripsAndTileChanges() {
		assertEquals(78271.517, TileSystem.GroundResolution(0, 1), 0.001);
		// Each quadkey digit takes one bit of x and one of y per level, most significant first, as
		// x bit + 2 × y bit: x 3 = 011 and y 5 = 101 give 0+2, 1+0 and 1+2, that is "213".
		assertEquals("213", TileSystem.TileXYToQuadKey(3, 5, 3));
		// Latitude 90 and longitude 200 lie off the map and must clamp to the top-right pixel.
		Point corner = TileSystem.LatLongToPixelXY(90, 200, 4, null);
		assertEquals(TileSystem.MapSize(4) - 1, corner.x);
		assertEquals(0, corner.y);
		// At every level from 1 to 23, a point must survive the pixel round trip unchanged. Its
		// quadkey must have one digit per level and start with the key of the parent tile (x/2,
		// y/2).
		for (int lod = 1; lod <= 23; lod++) {
			Point p = TileSystem.LatLongToPixelXY(50.45, 30.52, lod, null);
			double[] ll = TileSystem.PixelXYToLatLong(p.x, p.y, lod, null);
			Point back = TileSystem.LatLongToPixelXY(ll[0], ll[1], lod, null);
			assertEquals(p.x, back.x);
			assertEquals(p.y, back.y);
			Point t = TileSystem.PixelXYToTileXY(p.x, p.y, null);
			String key = TileSystem.TileXYToQuadKey(t.x, t.y, lod);
			assertEquals(lod, key.length());
			assertTrue(key, key.startsWith(TileSystem.TileXYToQuadKey(t.x / 2, t.y / 2, lod - 1)));
		}
		double dist = 2000;
		// The chosen level is the last one whose TileResolution at this latitude is still at least
		// dist.
		int lod = TileSystem.levelOfDetail(50.45, dist);
		assertTrue(TileSystem.TileResolution(50.45, lod) >= dist && TileSystem.TileResolution(50.45, lod + 1) < dist);
		Point t = TileSystem.getTile(50.45, 30.52, dist);
		int s = TileSystem.getTileSize();
		// Points one pixel inside the tile's corners must map to the same tile, and a point one
		// pixel past its right edge to the next tile in x.
		double[] in1 = TileSystem.PixelXYToLatLong(t.x * s + 1, t.y * s + 1, lod, null);
		double[] in2 = TileSystem.PixelXYToLatLong(t.x * s + s - 2, t.y * s + s - 2, lod, null);
		double[] out = TileSystem.PixelXYToLatLong(t.x * s + s + 1, t.y * s + 1, lod, null);
		assertEquals(t, TileSystem.getTile(in1[0], in1[1], dist));
		assertEquals(t, TileSystem.getTile(in2[0], in2[1], dist));
		assertEquals(new Point(t.x + 1, t.y), TileSystem.getTile(out[0], out[1], dist));
	}

	@Test
	public void rsaWrapsTheAesKeyAndAesRoundTrips() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair pair = kpg.generateKeyPair();
		String key = AES.createKey();
		// The key is Base64 text of 16 bytes, and two calls must not return the same key.
		assertEquals(16, java.util.Base64.getDecoder().decode(key).length);
		assertNotEquals(key, AES.createKey());
		// Decrypting the wrapped key with the standard PKCS#1 RSA cipher and the private key must
		// give back the same Base64 text.
		byte[] wrapped = RSA.encrypt(key, RSA.getPublicKey(pair.getPublic().getEncoded()));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		assertEquals(key, new String(rsa.doFinal(wrapped), StandardCharsets.UTF_8));
		// Bytes that are not a key must raise IOException; accepting them fails the test.
		try {
			RSA.getPublicKey(new byte[]{1, 2, 3});
			throw new AssertionError("bad key taken");
		} catch (IOException expected) {
		}

		byte[] payload = "partner@example.com secret12".getBytes(StandardCharsets.UTF_8);
		byte[] sealed = AES.encrypt(payload, key);
		assertFalse(Arrays.equals(payload, sealed));
		assertArrayEquals(payload, AES.decrypt(sealed, key));
		// Decrypting with another key must return bytes other than the payload rather than throw.
		assertFalse(Arrays.equals(payload, AES.decrypt(sealed, AES.createKey())));
	}
}
