/*
 * Lua-callable setter that passes both names, serviceId and appSecret, with type code 0 to
 * setRequestAttributes in one call.
 */
package plugin.fortumo;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

class ServiceIdFunction implements JavaFunction
	{
		final LuaLoader loader;

		ServiceIdFunction(LuaLoader loader)
		{
			this.loader = loader;
		}

		public int invoke(LuaState L)
		{
			return loader.setRequestAttributes(L, "serviceId", "appSecret", 0);
		}
	}
