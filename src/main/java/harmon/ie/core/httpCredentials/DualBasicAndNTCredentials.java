package harmon.ie.core.httpCredentials;

import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;

class DualBasicAndNTCredentials extends NTCredentials {
	
	//this field contains the full user name as entered, to be used with basic auth 
	private String _fullUserName;
	
	public DualBasicAndNTCredentials(String fullUserName, String userName, String password, String domain)
	{
		// Workstation is passed as null.
		super(userName, password, null, domain);
		_fullUserName = fullUserName;
	}
	
	public UsernamePasswordCredentials getBasicCredentials()
	{
		// The single-string form splits at the first colon, so "dom\bob" and "pw" give user
		// "dom\bob", password "pw".
		return new UsernamePasswordCredentials(_fullUserName+":"+getPassword());
	}
}
