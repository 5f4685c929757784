/**
*@desc			eg1000mini 设备的替身: a stand-in for the eg1000mini device's SSH service, not the device.
*				It knows two commands, "show" and "show Zone NAME", answered from a data file of
*				"Zone NAME" lines, each followed by its "Row ..." lines.
*				Arguments: port user password datafile
*/
package eg1000mini;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.kex.KeyExchangeFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.kex.DHGServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class Eg1000mini implements Command {
	private final List<String> zones;//数据文件的行
	private final String command;//exec 的命令行, shell 时为 null
	private InputStream in;
	private OutputStream out;
	private ExitCallback exit;

	public Eg1000mini(List<String> zones, String command) {
		this.zones = zones;
		this.command = command;
	}

	/**
	 * @method	start
	 * @return	已启动的 SSH 服务, 端口 0 时取一个空闲端口
	 */
	public static SshServer start(int port, final String user, final String password, String file) throws IOException {
		final List<String> zones = Files.readAllLines(Paths.get(file));
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(port);
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
		keys.setAlgorithm("RSA");
		sshd.setKeyPairProvider(keys);
		// Ganymed 262 only speaks the older diffie-hellman-group14-sha1.
		List<KeyExchangeFactory> kex = new ArrayList<KeyExchangeFactory>(sshd.getKeyExchangeFactories());
		kex.add(DHGServer.newFactory(BuiltinDHFactories.dhg14));
		sshd.setKeyExchangeFactories(kex);
		sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
		sshd.setShellFactory(channel -> new Eg1000mini(zones, null));
		sshd.setCommandFactory((channel, line) -> new Eg1000mini(zones, line));
		sshd.start();
		return sshd;
	}

	public static void main(String[] args) throws Exception {
		SshServer sshd = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		Files.write(Paths.get("target/known_hosts"), knownHosts(sshd).getBytes());
		System.out.println("eg1000mini stand-in listening on 127.0.0.1:" + sshd.getPort() + ", host key in target/known_hosts");
		Thread.currentThread().join();
	}

	/**
	 * @method	knownHosts
	 * @return	服务主机密钥的 known_hosts 行
	 */
	public static String knownHosts(SshServer sshd) throws Exception {
		return "127.0.0.1 " + PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n";
	}

	/**
	 * @method	answer
	 * @return	一行命令的回答, 以空行结束
	 */
	private String answer(String line) {
		String[] words = line.trim().split("\\s+");
		StringBuilder sb = new StringBuilder();
		if (words.length == 1 && words[0].equals("show")) {
			for (String zone : zones) {
				if (zone.startsWith("Zone "))
					sb.append(zone).append("\n");
			}
		} else if (words.length == 3 && words[0].equals("show") && words[1].equals("Zone")) {
			boolean inZone = false;
			for (String zone : zones) {
				if (zone.startsWith("Zone "))
					inZone = zone.equals("Zone " + words[2]);
				if (inZone)
					sb.append(zone).append("\n");
			}
		} else {
			return "% Unknown command: " + line.trim() + "\n";
		}
		return sb.append("\n").toString();
	}

	public void start(ChannelSession channel, Environment env) {
		new Thread(() -> {
			int code = 0;
			try {
				if (command != null) {
					out.write(answer(command).getBytes());
				} else {
					BufferedReader br = new BufferedReader(new InputStreamReader(in));
					String line;
					while ((line = br.readLine()) != null) {
						// 设备处理命令需要时间
						Thread.sleep(100);
						// 回答与下一个提示符一起发出
						out.write((answer(line) + "eg1000mini> ").getBytes());
						out.flush();
					}
				}
				out.flush();
			} catch (Exception e) {
				code = 1;
			}
			exit.onExit(code);
		}).start();
	}

	public void destroy(ChannelSession channel) {
	}

	public void setInputStream(InputStream in) {
		this.in = in;
	}

	public void setOutputStream(OutputStream out) {
		this.out = out;
	}

	public void setErrorStream(OutputStream err) {
	}

	public void setExitCallback(ExitCallback exit) {
		this.exit = exit;
	}
}
