// Stand-in for the form platform: hands out loggers that write to System.err.
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> owner) {
        final String name = owner.getSimpleName();
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("INFO  " + name + " - " + message);
            }

            @Override
            public void info(String message, Object... args) {
                StringBuilder sb = new StringBuilder();
                int from = 0;
                for (int i = 0; args != null && i < args.length; i++) {
                    int at = message.indexOf("{}", from);
                    if (at < 0) {
                        break;
                    }
                    sb.append(message, from, at).append(args[i]);
                    from = at + 2;
                }
                info(sb.append(message.substring(from)).toString());
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + name + " - " + message);
            }

            @Override
            public void error(Throwable t) {
                error(String.valueOf(t));
                t.printStackTrace();
            }
        };
    }
}
