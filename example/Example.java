import top.weldenix.chain.Chain;
import top.weldenix.chain.Context;
import top.weldenix.chain.Handler;
import top.weldenix.chain.Pair;
import top.weldenix.chain.ScopeContext;

/**
 * Runs each argument through a chain of three handlers, after the build:
 * java -cp target/classes example/Example.java alice "" bob
 */
public class Example {
    public static void main(String[] args) {
        Chain<Context> chain = new Chain<Context>()
                .addLast("greet", (ctx, next) -> {
                    did(ctx, "greet said hello, " + ctx.getAttr("name"));
                    next.proceed(ctx);
                })
                .addLast("audit", (ctx, next) -> {
                    // A nested scope shares the context that its thread has bound, if any.
                    ScopeContext scope = new ScopeContext();
                    did(ctx, scope.context() == ctx ? "audit found it bound" : "audit found it unbound");
                    scope.release();
                    next.proceed(ctx);
                })
                .addBefore("greet", "check", (ctx, next) -> {
                    if (ctx.<String>getAttr("name").isEmpty()) {
                        // returning without proceeding ends the chain here
                        did(ctx, "check stopped it");
                        return;
                    }
                    did(ctx, "check passed");
                    next.proceed(ctx);
                });

        for (Pair<String, Handler<Context>> pair : chain) {
            System.out.println("handler " + pair.first());
        }
        for (int i = 0; i < args.length; ++i) {
            Context ctx = new Context();
            ctx.setAttr("name", args[i]);
            // the first run binds its context to this thread
            ScopeContext scope = i == 0 ? new ScopeContext(ctx) : null;
            chain.proceed(ctx);
            if (scope != null) {
                scope.release();
            }
            System.out.println("\"" + args[i] + "\": " + ctx.getAttr("did"));
        }
    }

    private static void did(Context ctx, String what) {
        String before = ctx.getAttr("did", null);
        ctx.setAttr("did", before == null ? what : before + "; " + what);
    }
}
