package com.telvovia.voipclient.fccdialer.common.config;

import static com.telvovia.voipclient.fccdialer.common.task.TaskTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telvovia.stubs.server.StandInServer;
import com.telvovia.voipclient.common.config.AbsOTAConfiguration;
import com.telvovia.voipclient.common.tasks.LoadOTAConfigurationTask;
import com.telvovia.voipclient.fccdialer.common.task.Errors;
import com.telvovia.voipclient.fccdialer.common.task.GetAccountTask;
import com.telvovia.voipclient.fccdialer.common.task.TaskTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OTAConfigurationFactoryTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void loadsTheConfigurationAndResolvesItsGateway() throws Exception {
        final StandInServer server = TaskTestSupport.startServer();
        final OTAConfigurationFactory factory = new OTAConfigurationFactory();
        final AbsOTAConfiguration result = run(l -> new LoadOTAConfigurationTask(mContext, factory, l));
        final OTAConfiguration configuration = (OTAConfiguration) result;
        assertTrue(configuration.isValid());
        // The gateway is host and port from the configuration; the API and FCC1 URLs carry the
        // server's port, known only after startServer.
        assertEquals("127.0.0.1:5060", configuration.getFirstGateway().toString());
        assertEquals("http://127.0.0.1:" + server.getPort() + "/api/", configuration.getApiUrl());
        assertEquals("http://127.0.0.1:" + server.getPort() + "/fcc1/", configuration.getFCCType1SupportModuleUrl());
        assertEquals(1, configuration.getSbcUrls().length);
        assertEquals(false, configuration.isAppUpdateRequired(mContext));
    }

    @Test
    public void refusesAReplyThatIsNotTheConfigurationXml() throws Exception {
        final StandInServer server = TaskTestSupport.startServer();
        // The equipment reply is JSON
        TaskTestSupport.useConfigurationUrl(server.getConfigurationUrl().replace("ota/config.xml", "api/equipment/12125550100"));
        final OTAConfigurationFactory factory = new OTAConfigurationFactory();
        final AbsOTAConfiguration result = run(l -> new LoadOTAConfigurationTask(mContext, factory, l));
        // A reply that isn't the configuration XML gives a null result rather than a half-filled
        // configuration.
        assertNull(result);

        // The login loads the configuration first, so it fails with the configuration error, not
        // an account error.
        final GetAccountTask.Result login = run(l -> GetAccountTask.createForFCC2ByEmailPwd(mContext, "ann@example.com", "secret1", l));
        assertEquals(Errors.OTAConfigurationError.Code.CODE_IO, ((Errors.OTAConfigurationError) login.mError).getCode());
    }

    @Test
    public void refusesAccountWorkWhenTheConfigurationAsksForANewerApp() throws Exception {
        final StandInServer server = TaskTestSupport.startServer();
        // The version is sent as not forced (false), yet the account task still refuses with
        // CODE_VERSION.
        server.setAppVersion("1.1", false);
        final GetAccountTask.Result login = run(l -> GetAccountTask.createForFCC2ByEmailPwd(mContext, "ann@example.com", "secret1", l));
        assertEquals(Errors.OTAConfigurationError.Code.CODE_VERSION, ((Errors.OTAConfigurationError) login.mError).getCode());
    }
}
