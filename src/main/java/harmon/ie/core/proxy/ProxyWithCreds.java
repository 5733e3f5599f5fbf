package harmon.ie.core.proxy;

/**
 * A proxy with its credentials. The no-argument form means no proxy: its host is null.
 */
public class ProxyWithCreds {

	private String host;
	private String port;
	private String username;
	private String password;

	public ProxyWithCreds() {
	}

	public ProxyWithCreds(String host, String port, String username, String password) {
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
