package su.prineno.app.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StationServer;
import su.prineno.app.stations.data.ObjMarker;
import su.prineno.app.stations.fragments.partner.FragmentPartners;
import su.prineno.app.stations.tool.AES;
import su.prineno.app.stations.tool.RSA;
import su.prineno.app.stations.tool.Tool;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ServerRulesTest {

	/** The app connects to the in-process server, shows a station's info from it, and gets its login refusals. */
	@Test
	public void appConnectsShowsStationInfoAndGetsLoginRefusals() throws Exception {
		AppRun run = AppRun.start();
		assertTrue(run.im.is_connected);
		assertEquals(run.string(R.string.enter), ((TextView) AppRun.field(run.im.fragment_partners, "tv_enter")).getText().toString());
		BackgroundJobsTest.openStation(run, 50.4475, 30.5220);
		TextView name = AppRun.field(run.im.fragment_map.rl_station_info, "tv_station_name");
		assertEquals(run.string(R.string.name_station_refueling) + " Fuel Khreshchatyk", name.getText().toString());

		run.im.stackPageSelector(InterfaceManager.PageSelector.partners);
		run.idle(500);
		View page = run.im.fragment_partners.getView();
		AppRun.click(page, FragmentPartners.button_login);
		run.idle(500);
		String[][] refused = {{"partner@example.com", "wrong123", "113"}, {"nobody@example.com", "secret12", "112"}};
		for (String[] r : refused) {
			((EditText) AppRun.field(run.im.fragment_partners, "et_email")).setText(r[0]);
			((EditText) AppRun.field(run.im.fragment_partners, "et_password")).setText(r[1]);
			AppRun.click(page, FragmentPartners.button_ok);
			String text = MessageCode.get(run.activity, Short.parseShort(r[2]));
			run.waitFor(() -> text.equals(AppRun.lastToast()), 5000);
			assertTrue(run.im.selector_client);
		}
	}

	/** Registration codes and the marker filter (radius, specification, switched-off stations), through a raw client. */
	@Test
	public void registrationCodeAndMarkerFilter() throws Exception {
		StationServer server = StationServer.start(0);
		try (Client c = new Client(server.getPort())) {
			assertEquals(143, error(c.ask(33, true, "1", "bad-mail", "secret99"), 33));
			assertEquals(145, error(c.ask(33, true, "1", "partner@example.com", "secret99"), 33));
			assertEquals(146, error(c.ask(34, true, "123456"), 34));
			assertEquals(33, c.ask(33, true, "1", "driver@example.com", "secret99").getShort());
			String code = server.store().activation_codes.get("driver@example.com");
			String wrong = code.equals("000000") ? "111111" : "000000";
			assertEquals(147, error(c.ask(34, true, wrong), 34));
			assertEquals(34, c.ask(34, true, code).getShort());
			assertEquals(6, c.read().getShort());
			assertEquals(6, c.ask(6, true, "1", "driver@example.com", "secret99").getShort());

			assertEquals(33, c.ask(33, true, "1", "other@example.com", "secret99").getShort());
			assertEquals(147, error(c.ask(34, true, wrong), 34));
			assertEquals(147, error(c.ask(34, true, wrong), 34));
			assertEquals(148, error(c.ask(34, true, wrong), 34));
			assertEquals(146, error(c.ask(34, true, server.store().activation_codes.get("other@example.com")), 34));

			assertEquals(Set.of(101, 102, 103, 104), c.markers(0, 5000));
			assertEquals(Set.of(101), c.markers(0, 500));
			assertEquals(Set.of(101, 103), c.markers(1, 5000));
			assertEquals(Set.of(102, 104), c.markers(8, 5000));
			assertEquals(104, error(c.stations(9, 5000), 1));
		} finally {
			server.stop();
		}
	}

	private static short error(ByteBuffer reply, int stage) {
		assertEquals(-stage, reply.getShort());
		return reply.getShort();
	}

	/** A bare app connection: version, the server's RSA key wrapping an AES key, then stage frames. */
	static class Client implements AutoCloseable {
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;
		final String key = AES.createKey();

		Client(int port) throws Exception {
			socket = new Socket(InetAddress.getLoopbackAddress(), port);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			out.writeInt(1);
			assertEquals(0, in.readShort());
			byte[] pk = new byte[in.readInt()];
			in.readFully(pk);
			byte[] wrapped = RSA.encrypt(key, RSA.getPublicKey(pk));
			out.writeInt(wrapped.length);
			out.write(wrapped);
		}

		ByteBuffer ask(int stage, boolean encrypt, String... strings) throws Exception {
			byte[] data = strings.length == 1 ? Tool.strToByte(strings[0]) : Tool.stringAToByteA(strings);
			return send(stage, encrypt ? AES.encrypt(data, key) : data);
		}

		ByteBuffer send(int stage, byte[] data) throws Exception {
			out.writeInt(data.length + 2);
			out.writeShort(stage);
			out.write(data);
			out.flush();
			return read();
		}

		ByteBuffer read() throws Exception {
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			return ByteBuffer.wrap(b);
		}

		ByteBuffer stations(long spec, int dist) throws Exception {
			return send(1, ByteBuffer.allocate(28).putDouble(50.45).putDouble(30.52).putLong(spec).putInt(dist).array());
		}

		Set<Integer> markers(long spec, int dist) throws Exception {
			ByteBuffer bb = stations(spec, dist);
			assertEquals(1, bb.getShort());
			Set<Integer> ids = new TreeSet<>();
			while (bb.hasRemaining()) {
				byte[] rec = new byte[bb.getInt()];
				bb.get(rec);
				ids.add(ObjMarker.byteAToObj(rec).id);
			}
			return ids;
		}

		@Override
		public void close() throws Exception {
			socket.close();
		}
	}
}
