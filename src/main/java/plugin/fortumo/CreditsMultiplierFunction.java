/*
 * Lua-callable setter that delegates to setRequestAttribute with the name "creditsMultiplier" and
 * type code 1, returning its result count.
 */
package plugin.fortumo;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

class CreditsMultiplierFunction implements JavaFunction
	{
		final LuaLoader loader;

		CreditsMultiplierFunction(LuaLoader loader)
		{
			this.loader = loader;
		}

		public int invoke(LuaState L)
		{
			return loader.setRequestAttribute(L, "creditsMultiplier", 1);
		}
	}
