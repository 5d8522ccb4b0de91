/** Stand-in for the MoLang library's parser: turns MoLang source into an expression tree. */
package com.bedrockk.molang;

import com.bedrockk.molang.runtime.MoLangRuntime;
import com.bedrockk.molang.runtime.MoParams;
import com.bedrockk.molang.runtime.struct.MoStruct;
import com.bedrockk.molang.runtime.value.DoubleValue;
import com.bedrockk.molang.runtime.value.MoValue;
import com.bedrockk.molang.runtime.value.StringValue;
import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleBinaryOperator;

public final class MoLang {
    @FunctionalInterface
    public interface Expression {
        MoValue evaluate(MoLangRuntime runtime);
    }

    private static final class Return extends RuntimeException {
        final MoValue value;

        Return(MoValue value) {
            super(null, null, false, false);
            this.value = value;
        }
    }

    private final String src;
    private int pos;

    private MoLang(String src) {
        this.src = src;
    }

    public static Expression parse(String source) {
        MoLang p = new MoLang(source == null ? "" : source);
        List<Expression> statements = p.statements('\0');
        return rt -> {
            MoValue last = DoubleValue.ZERO;
            try {
                for (Expression e : statements) last = e.evaluate(rt);
            } catch (Return r) {
                return r.value;
            }
            return statements.size() > 1 ? DoubleValue.ZERO : last;
        };
    }

    private List<Expression> statements(char end) {
        List<Expression> list = new ArrayList<>();
        while (true) {
            skip();
            if (pos >= src.length() || peek() == end) break;
            if (eat(";")) continue;
            list.add(statement());
        }
        return list;
    }

    private Expression statement() {
        if (word("return")) {
            Expression e = expression();
            return rt -> { throw new Return(e.evaluate(rt)); };
        }
        return expression();
    }

    private Expression expression() {
        Expression c = nullish();
        if (eat("?")) {
            Expression a = expression();
            Expression b = eat(":") ? expression() : rt -> DoubleValue.ZERO;
            return rt -> truth(c.evaluate(rt)) ? a.evaluate(rt) : b.evaluate(rt);
        }
        return c;
    }

    private Expression nullish() {
        Expression l = or();
        // The right side is taken only when the left evaluates to null, but lookup turns null into
        // 0 and VariableStruct gives 0 for an unset name, so in this stub v.x ?? 5 with v.x unset
        // gives 0, unlike MoLang, where an unset variable falls through to the right side.
        while (eat("??")) {
            Expression a = l, b = or();
            l = rt -> {
                MoValue v = a.evaluate(rt);
                return v == null ? b.evaluate(rt) : v;
            };
        }
        return l;
    }

    private Expression or() {
        Expression l = and();
        while (eat("||")) {
            Expression a = l, b = and();
            l = rt -> new DoubleValue(truth(a.evaluate(rt)) || truth(b.evaluate(rt)));
        }
        return l;
    }

    private Expression and() {
        Expression l = compare();
        while (eat("&&")) {
            Expression a = l, b = compare();
            l = rt -> new DoubleValue(truth(a.evaluate(rt)) && truth(b.evaluate(rt)));
        }
        return l;
    }

    private Expression compare() {
        Expression l = sum();
        while (true) {
            Expression a = l;
            if (eat("==")) { Expression b = sum(); l = rt -> new DoubleValue(same(a.evaluate(rt), b.evaluate(rt))); }
            else if (eat("!=")) { Expression b = sum(); l = rt -> new DoubleValue(!same(a.evaluate(rt), b.evaluate(rt))); }
            else if (eat("<=")) l = binary(a, sum(), (x, y) -> x <= y ? 1 : 0);
            else if (eat(">=")) l = binary(a, sum(), (x, y) -> x >= y ? 1 : 0);
            else if (eat("<")) l = binary(a, sum(), (x, y) -> x < y ? 1 : 0);
            else if (eat(">")) l = binary(a, sum(), (x, y) -> x > y ? 1 : 0);
            else return l;
        }
    }

    private Expression sum() {
        Expression l = product();
        while (true) {
            if (eat("+")) l = binary(l, product(), Double::sum);
            else if (eat("-")) l = binary(l, product(), (x, y) -> x - y);
            else return l;
        }
    }

    private Expression product() {
        Expression l = unary();
        while (true) {
            if (eat("*")) l = binary(l, unary(), (x, y) -> x * y);
            else if (eat("/")) l = binary(l, unary(), (x, y) -> y == 0 ? 0 : x / y);
            else return l;
        }
    }

    private Expression unary() {
        if (eat("!")) {
            Expression e = unary();
            return rt -> new DoubleValue(!truth(e.evaluate(rt)));
        }
        if (eat("-")) {
            Expression e = unary();
            return rt -> new DoubleValue(-e.evaluate(rt).asDouble());
        }
        return primary();
    }

    private Expression primary() {
        skip();
        char c = peek();
        if (eat("(")) {
            Expression e = expression();
            expect(")");
            return e;
        }
        if (eat("{")) {
            List<Expression> body = statements('}');
            expect("}");
            return rt -> {
                for (Expression e : body) e.evaluate(rt);
                return DoubleValue.ZERO;
            };
        }
        if (c == '\'' || c == '"') {
            int end = src.indexOf(c, pos + 1);
            if (end < 0) throw error("unclosed string");
            StringValue s = new StringValue(src.substring(pos + 1, end));
            pos = end + 1;
            return rt -> s;
        }
        if (Character.isDigit(c) || c == '.') {
            int start = pos;
            while (pos < src.length() && (Character.isDigit(peek()) || peek() == '.')) pos++;
            DoubleValue d = new DoubleValue(Double.parseDouble(src.substring(start, pos)));
            if (pos < src.length() && peek() == 'f') pos++;
            return rt -> d;
        }
        if (Character.isLetter(c) || c == '_') return path();
        // Anything else, such as the [ of array indexing or the > of the -> arrow, makes parse
        // throw IllegalArgumentException in this stub, though MoLang has both.
        throw error("unexpected '" + c + "'");
    }

    private Expression path() {
        List<String> names = new ArrayList<>();
        List<List<Expression>> calls = new ArrayList<>();
        do {
            names.add(identifier());
            List<Expression> args = null;
            if (eat("(")) {
                args = new ArrayList<>();
                if (!eat(")")) {
                    do args.add(expression()); while (eat(","));
                    expect(")");
                }
            }
            calls.add(args);
        } while (eat("."));
        if (!lookingAt("==") && eat("=")) {
            Expression value = expression();
            return rt -> {
                MoValue v = value.evaluate(rt);
                MoValue owner = lookup(rt, names.subList(0, names.size() - 1), calls);
                if (owner instanceof MoStruct s) s.set(names.getLast(), v);
                return v;
            };
        }
        return rt -> lookup(rt, names, calls);
    }

    private static MoValue lookup(MoLangRuntime rt, List<String> names, List<List<Expression>> calls) {
        // Only the first name is lowercased, and any arguments given to it are never evaluated. So
        // loop(3, {...}) or for_each(...) yields 0 without running its body, and names after the
        // first keep their case. In MoLang, loop repeats its block and names ignore case.
        MoValue current = root(rt, names.getFirst().toLowerCase());
        for (int i = 1; i < names.size(); i++) {
            List<MoValue> args = new ArrayList<>();
            if (calls.get(i) != null) for (Expression e : calls.get(i)) args.add(e.evaluate(rt));
            if (current instanceof MoStruct s) current = s.get(names.get(i), new MoParams(args));
            else if (current instanceof MathRoot) current = math(names.get(i), new MoParams(args));
            else return DoubleValue.ZERO;
        }
        return current == null ? DoubleValue.ZERO : current;
    }

    private enum MathRoot implements MoValue {
        MATH;

        @Override
        public Object value() {
            return 0.0;
        }
    }

    private static MoValue root(MoLangRuntime rt, String name) {
        var env = rt.getEnvironment();
        return switch (name) {
            case "q", "query" -> env.query;
            case "v", "variable" -> env.variable;
            case "t", "temp" -> env.temp;
            case "c", "context" -> env.context;
            case "math" -> MathRoot.MATH;
            case "true" -> DoubleValue.ONE;
            default -> DoubleValue.ZERO;
        };
    }

    private static MoValue math(String f, MoParams p) {
        double a = p.getDouble(0), b = p.getDouble(1);
        return new DoubleValue(switch (f) {
            case "abs" -> Math.abs(a);
            case "sin" -> Math.sin(Math.toRadians(a));
            case "cos" -> Math.cos(Math.toRadians(a));
            case "sqrt" -> Math.sqrt(a);
            case "floor" -> Math.floor(a);
            case "ceil" -> Math.ceil(a);
            case "round" -> Math.round(a);
            case "trunc" -> (long) a;
            case "min" -> Math.min(a, b);
            case "max" -> Math.max(a, b);
            case "clamp" -> Math.max(b, Math.min(p.getDouble(2), a));
            case "pow" -> Math.pow(a, b);
            case "mod" -> b == 0 ? 0 : a % b;
            case "lerp" -> a + (b - a) * p.getDouble(2);
            case "random" -> a + Math.random() * (b - a);
            case "random_integer" -> Math.floor(a + Math.random() * (b - a + 1));
            case "pi" -> Math.PI;
            default -> 0;
        });
    }

    private static Expression binary(Expression a, Expression b, DoubleBinaryOperator op) {
        return rt -> new DoubleValue(op.applyAsDouble(a.evaluate(rt).asDouble(), b.evaluate(rt).asDouble()));
    }

    private static boolean truth(MoValue v) {
        return v instanceof StringValue s ? !s.value().isEmpty() : v != null && v.asDouble() != 0;
    }

    private static boolean same(MoValue a, MoValue b) {
        return a instanceof StringValue || b instanceof StringValue ? a.asString().equals(b.asString())
                : a.asDouble() == b.asDouble();
    }

    private String identifier() {
        skip();
        int start = pos;
        while (pos < src.length() && (Character.isLetterOrDigit(peek()) || peek() == '_')) pos++;
        if (start == pos) throw error("expected a name");
        return src.substring(start, pos);
    }

    private boolean word(String w) {
        skip();
        if (src.startsWith(w, pos) && (pos + w.length() >= src.length() || !Character.isLetterOrDigit(src.charAt(pos + w.length())))) {
            pos += w.length();
            return true;
        }
        return false;
    }

    private boolean lookingAt(String s) {
        skip();
        return src.startsWith(s, pos);
    }

    private boolean eat(String s) {
        if (!lookingAt(s)) return false;
        pos += s.length();
        return true;
    }

    private void expect(String s) {
        if (!eat(s)) throw error("expected '" + s + "'");
    }

    private char peek() {
        return pos < src.length() ? src.charAt(pos) : '\0';
    }

    private void skip() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) pos++;
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("MoLang: " + message + " at " + pos + " in \"" + src + "\"");
    }
}
