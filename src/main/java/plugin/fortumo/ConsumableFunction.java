/*
 * Lua-callable setter that delegates to setRequestAttribute with the name "consumable" and type
 * code 3, returning its result count.
 */
package plugin.fortumo;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

class ConsumableFunction implements JavaFunction
	{
		final LuaLoader loader;

		ConsumableFunction(LuaLoader loader)
		{
			this.loader = loader;
		}

		public int invoke(LuaState L)
		{
			return loader.setRequestAttribute(L, "consumable", 3);
		}
	}
