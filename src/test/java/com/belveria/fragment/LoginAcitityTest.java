package com.belveria.fragment;

import static org.junit.Assert.assertEquals;

import com.belveria.Host;
import com.belveria.data.UserDB;
import com.belveria.main.MainActivity;
import com.belveria.utils.UserUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginAcitityTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@Test
	public void logInOpensTheMainScreenWithTheUserStored() throws Exception {
		String phone = Host.newPhone();
		Host.register(phone, "secret1", "登录者");
		MainActivity main = Host.logIn(phone, "secret1");
		String id = UserUtil.getUserId(main);
		assertEquals("登录者", new UserDB(main).getValueById("nickName", id));
		assertEquals(phone, new UserDB(main).getValueById("phoneNumber", id));
	}
}
