/*
 * A JUnit rule that gives each test a fresh SDK server and a MainActivity that has already
 * received OnLogin, and stops the server after the test.
 */
package testing;

import cn.com.dordetor.sdkxy.MainActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import sdkserver.SdkServer;

/** The game launched, with the SDK server stand-in running, and the player signed in through Login(). */
public class SignedIn extends ExternalResource {
    public SdkServer server;
    public MainActivity activity;

    @Override
    protected void before() throws Throwable {
        // The server is started before launch, so Ion is redirected before Login() sends its
        // request.
        server = SdkServer.start(RuntimeEnvironment.getApplication());
        activity = Host.signIn(Host.launch());
    }

    @Override
    protected void after() {
        server.stop();
    }
}
