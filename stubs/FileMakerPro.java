import com.synonex.fm.FMPluginBroker;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * STAND-IN for FileMaker Pro, which can't be had here. It loads the two
 * plug-ins through FMPluginBroker, reads calls typed one a line (the function
 * name, a space, then the parameter text), prints each answer, and shuts the
 * plug-ins down at the end of its input.
 */
public class FileMakerPro {
	public static void main(String[] args) throws Exception {
		FMPluginBroker broker = new FMPluginBroker();
		broker.loadPlugin("com.synonex.fmplugin.net.NetTools");
		broker.loadPlugin("com.synonex.fm.net.SMTPClient");

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			int space = line.indexOf(' ');
			if (space < 0)
				System.out.println(broker.call(line, ""));
			else
				System.out.println(broker.call(line.substring(0, space), line.substring(space + 1)));
		}
		broker.shutdown();
	}
}
