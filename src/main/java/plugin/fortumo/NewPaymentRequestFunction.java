/*
 * Registered under the Lua name newPaymentRequest; invoke delegates to the loader's
 * createPaymentRequest and returns its result count.
 */
package plugin.fortumo;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

class NewPaymentRequestFunction implements NamedJavaFunction
	{
		final LuaLoader loader;

		NewPaymentRequestFunction(LuaLoader loader)
		{
			this.loader = loader;
		}

		public String getName()
		{
			return "newPaymentRequest";
		}

		public int invoke(LuaState L)
		{
			return loader.createPaymentRequest(L);
		}
	}
