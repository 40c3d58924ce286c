/*
 * Groups a list of MathExpression objects with a fixed parameter count and memoizes Number results
 * keyed by the string form of an argument map; toString joins each expression's text, one per
 * line.
 */
package soltevan.calculator.math;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FuncInfo {
    private final List<MathExpression> functions = new ArrayList<>();
    private final int numOfParameters;
    private final Map<String, Number> cache = new HashMap<>();

    public FuncInfo(int numOfParameters) {
        this.numOfParameters = numOfParameters;
    }

    public List<MathExpression> getFunctions() {
        return functions;
    }

    public int getNumOfParameters() {
        return numOfParameters;
    }

    /**
     * Keys come from Map.toString, so two maps with equal entries share a cache slot only if they
     * iterate their entries in the same order.
     */
    public void addCache(Map<String, ? extends Number> params, Number result) {
        cache.put(params.toString(), result);
    }
    public Number getCache(Map<String, ? extends Number> params) {
        return cache.get(params.toString());
    }

    @Override
    public String toString() {
        String str = "";
        for (MathExpression func : functions) {
            str += func.toString() + "\n";
        }
        return str;
    }
}
