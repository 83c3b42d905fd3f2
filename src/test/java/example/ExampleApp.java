package example;

import android.content.Context;

import cn.lorreren.sdk.FMAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the SDK, with Robolectric as the host that gives the Context. Not part of
 * the default test run: mvn test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp
{
    @Test
    public void run()
    {
        Context context = RuntimeEnvironment.getApplication();
        FMAgent.init(context, "demo-partner", false);
        System.out.println("token: " + FMAgent.onEvent(context));
    }
}
