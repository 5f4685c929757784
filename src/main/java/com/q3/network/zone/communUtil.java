package com.q3.network.zone;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.KnownHosts;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.util.ArrayList;

/**
*@projectName	g2
*@desc			java 通过ssh2连接、登录Linux和发送命令等
*/
public class  communUtil {  
	private String hostname;//ip地址
	private String username;//用户名
	private String password;//密码
	private int port;//ssh服务器的端口号
	private Connection conn;
	
	/**
	 * @method	communUtil
	 * @param	hostname Ip地址
	 * @param	username 登陆帐号
	 * @param	password 帐号密码
	 * @remark	默认端口 port = 22
	 */	
		public communUtil(String hostname, String username, String password) {
			this.hostname = hostname;
			this.username = username;
			this.password = password;
			// This constructor always uses port 22.
			this.port = 22;
			this.conn = new Connection(this.hostname);
		}
		/**
		 * @method	communUtil
		 * @param	hostname Ip地址
		 * @param	username 登陆帐号
		 * @param	password 帐号密码
		 * @param	port 端口
		 */
		public communUtil(String hostname, String username, String password, int port) {
			this.hostname = hostname;
			this.username = username;
			this.password = password;
			this.port = port;
			this.conn = new Connection(this.hostname, this.port);
		}
		/**
		 * @method	login
		 * @return	boolean 登陆是否成功
		 * @param	无参数
		 * @throws IOException
		 */
		public boolean login() throws IOException {
			boolean isAuthenticated=false;
			// connect() must come before authentication. A rejected password returns false rather
			// than throwing. The server's host key must be in the known_hosts file (setting
			// knownhosts, by default ~/.ssh/known_hosts), else connect() throws.
			final KnownHosts knownHosts = new KnownHosts(new File(System.getProperty("knownhosts", System.getProperty("user.home") + "/.ssh/known_hosts")));
			this.conn.connect((host, hostPort, algorithm, key) -> knownHosts.verifyHostkey(host, algorithm, key) == KnownHosts.HOSTKEY_IS_OK);
			isAuthenticated = this.conn.authenticateWithPassword(this.username,this.password);
			return isAuthenticated;
		}
		/**
		 * @method	sendRemoteCommand
		 * @return	远程Ip命令执行的结果
		 * @param	command 操作命令
		 * @throws IOException
		 */
	    public String sendRemoteCommand(String command) throws IOException {
	    	String retLine = "";
			Session sess = this.conn.openSession();
			sess.execCommand(command);// 执行远程命令
			InputStream stdout = new StreamGobbler(sess.getStdout());
			BufferedReader br = new BufferedReader(new InputStreamReader(stdout));
			String line = "";
			for(;;){
				line = br.readLine();
				if (line == null) {
					break;
				}
				// Each line is prefixed with a space, so lines "a" and "b" become " a b", and no
				// output gives "".
				retLine += " "+line;
			}
			// The session is closed per command, but conn stays open for further calls until
			// disconnect().
			sess.close();// 关闭session
			return retLine;
		}
	    /**
	     * @method	disconnect
	     * @param	无参数
	     */
		public void disconnect(){
			this.conn.close();
		}
		/**
		 * 调用shell 发送各种命令到eg1000mini shell上，获取数据。 包括发送的命令和命令结果的返回开始和结束关键字
		 * 
		 * @param command
		 *            需要执行的命令行
		 * @param key
		 *            开始受理标识
		 * @param key2
		 *            结束受理标识
		 * @return
		 */	
		public ArrayList sendRemoteCommand(String command, String key, String key2) throws InterruptedException, IOException {
			ArrayList list = new ArrayList();
			int jc = 0;
			int i = 0;
			byte[] buffer = new byte[102400];
			InputStream stdout = null;
			InputStream stderr = null;
			BufferedOutputStream stdin = null;

			Session sess = conn.openSession();
			// A dumb PTY is requested so the remote side runs an interactive shell that accepts
			// the command typed into stdin.
			sess.requestPTY("dumb", 100, 100, 100, 100, null);
			sess.startShell();
			stdout = sess.getStdout();
			stderr = sess.getStderr();
			stdin = new BufferedOutputStream(sess.getStdin());

			stdin.write((command + " \n").getBytes());
			stdin.flush();

			// Closing stdin sends EOF to the remote shell, so it ends after this one command and
			// the channel can reach EOF instead of waiting for more input.
			stdin.close();
			// 以下操作 为捕获 数据返回

			while (true) {
				// Only block when both streams have nothing buffered. Otherwise waitForCondition
				// could report data that is already waiting locally.
				if ((stdout.available() == 0) && (stderr.available() == 0)) {
					/* Even though currently there is no data available, it may be that new data arrives */
					/* and the session's underlying channel is closed before we call waitForCondition(). */
					/*
					 * This means that EOF and STDOUT_DATA (or STDERR_DATA, or both) may be set together.
					 */
					int conditions = sess.waitForCondition(ChannelCondition.STDOUT_DATA | ChannelCondition.STDERR_DATA
							| ChannelCondition.EOF, 2000);

					/* Wait no longer than 2 seconds (= 2000 milliseconds) */

					if ((conditions & ChannelCondition.TIMEOUT) != 0) {
						/* A timeout occurred. */
						sess.close();
						throw new IOException("Timeout while waiting for data from peer.");
					}

					// Leave the loop only when EOF comes with no pending data on either stream.
					// EOF together with data still has to be drained first.
					if ((conditions & ChannelCondition.EOF) != 0) {
						/* The remote side won't send us further data... */

						if ((conditions & (ChannelCondition.STDOUT_DATA | ChannelCondition.STDERR_DATA)) == 0) {
							/*
							 * ... and we have consumed all data in the local
							 * arrival window.
							 */
							break;
						}
					}
				}
				if (stdout.available() > 0) {
					// The command has produced output...
					int len = stdout.read(buffer);
					if (len > 0) {
						// From here on, lines are read through a gobbler over the session stdout
						// rather than the raw stream; the bytes already taken by the read above are
						// parsed first, so the key line in them is not lost.
						stdout = new SequenceInputStream(new ByteArrayInputStream(buffer, 0, len), new StreamGobbler(sess.getStdout()));

						BufferedReader br = new BufferedReader(new InputStreamReader(stdout));
						String line = "";

						while ((line = br.readLine()) != null) {
							i++;
							if ((line != null) && !line.trim().equals("")) {

								// jc is a small state counter: 0 until a line containing key
								// appears, 1 while collecting after it, 2 once a line starts with
								// key2, then it grows by one for each further kept line.
								if ((line.indexOf(key) > -1) && (jc == 0)) {
									jc = 1;
								}
								if (jc == 1) {
									// key2 must sit at the very start of the line (index 0),
									// unlike key, which may appear anywhere.
									if ((line.indexOf(key2) == 0) && (jc == 1)) {
										jc = 2;
									}
									list.add(line.trim());
								} else if (jc > 1) {
									jc++;
									list.add(line.trim());
								}
							} else {
								// A blank line ends collection. With an empty key2 it ends as soon
								// as key has been seen. Otherwise at least one line must follow
								// the key2 line, since jc only exceeds 2 after that.
								if (key2.equals("") ? (jc > 0) : (jc > 2))
									break;
							}
						}

						// Any collected line ends the whole read, so the caller gets one batch
						// rather than waiting for channel EOF.
						if ((list != null) && (list.size() > 0))
							break;
					}
				}
				if (list != null && list.size() > 0)
					break;
			}
			sess.close();
			return list;

		}

		/**
		 * @method main
		 * @param args
		 * @throws IOException
		 */
		public static void main(String[] args) throws IOException, InterruptedException {
			communUtil show = new communUtil(System.getProperty("hostname", "203.0.113.74"), "demo_user", "PASSWORD", Integer.getInteger("port", 22));
			long ll = System.currentTimeMillis();
			if (show.login()) {
				ArrayList list = show.sendRemoteCommand("show", "Zone","");
				for(int i=0;i<list.size();i++){
					System.out.println(list.get(i));
				}
				// Times printed here are cumulative since ll, not per command.
				System.out.println(System.currentTimeMillis() - ll);
				ArrayList list2 = show.sendRemoteCommand("show Zone CCB", "Zone","Row");
				for(int i=0;i<list2.size();i++){
					System.out.println(list2.get(i));
				}
				System.out.println(System.currentTimeMillis() - ll);
				ArrayList list3 = show.sendRemoteCommand("show Zone ABC", "Zone","Row");
				for(int i=0;i<list3.size();i++){
					System.out.println(list3.get(i));
				}
				System.out.println(System.currentTimeMillis() - ll);

				ArrayList list4 = show.sendRemoteCommand("show Zone ABC", "Zone","Row");
				for(int i=0;i<list4.size();i++){
					System.out.println(list4.get(i));
				}
				System.out.println(System.currentTimeMillis() - ll);

				ArrayList list5 = show.sendRemoteCommand("show Zone ABC", "Zone","Row");
				for(int i=0;i<list5.size();i++){
					System.out.println(list5.get(i));
				}
				System.out.println(System.currentTimeMillis() - ll);

				ArrayList list6 = show.sendRemoteCommand("show Zone ABC", "Zone","Row");
				for(int i=0;i<list6.size();i++){
					System.out.println(list6.get(i));
				}
			}
			System.out.println(System.currentTimeMillis() - ll);
			show.disconnect();	
		}		
}
