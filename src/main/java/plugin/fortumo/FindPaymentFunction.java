/*
 * Exposes findPayment to Lua under that name; invoke hands the Lua state to the loader's
 * findPayment and returns its result count.
 */
package plugin.fortumo;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

class FindPaymentFunction implements NamedJavaFunction
{
	final LuaLoader loader;

	FindPaymentFunction(LuaLoader loader)
	{
		this.loader = loader;
	}

	public String getName()
	{
		return "findPayment";
	}

	public int invoke(LuaState L)
	{
		return loader.findPayment(L);
	}
}
