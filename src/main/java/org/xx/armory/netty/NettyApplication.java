/*
 * Command-line HTTP server built on Netty. main parses the host, port and maximum request size
 * into the instance and calls run only if parsing succeeds. start loads routes from
 * armory-routes.xml and wires an RpcHandler into one shared CoreHandler. It then gives each
 * connection a decode, encode and aggregate pipeline, binds, and blocks until the server channel
 * closes, shutting both event loop groups down on every exit path. The setters fall back to
 * defaults for blank, zero or negative input. Settings should be in place before start, because
 * the class is marked not thread-safe.
 */
package org.xx.armory.netty;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.Application;
import org.xx.armory.commons.LifeCycle;
import org.xx.armory.commons.NotThreadSafe;
import org.xx.armory.commons.Validators;
import org.xx.armory.rpc.RpcHandler;
import org.xx.armory.rpc.routing.Route;
import org.xx.armory.rpc.routing.RouteTable;
import org.xx.armory.rpc.routing.XmlRouteFileParser;

/**
 * 基于Netty实现的应用程序框架。
 */
@NotThreadSafe
public class NettyApplication extends Application implements LifeCycle {

    private static final int KBYTES = 1024;

    private static final int MBYTES = 1024 * KBYTES;

    private static final String DEFAULT_HOST = "0.0.0.0";

    private static final int DEFAULT_PORT = 8080;

    /**
     * The default limit is 20 × 1024 × 1024 = 20,971,520 bytes.
     */
    private static final int DEFAULT_MAX_CONTENT_LENGTH = 20 * MBYTES;

    private String host;

    private int port;

    private int maxContentLength;

    private EventLoopGroup bossGroup;

    private EventLoopGroup workerGroup;

    /**
     * Both event loop groups stay null until start creates them.
     */
    protected NettyApplication() {
        this.host = DEFAULT_HOST;
        this.port = DEFAULT_PORT;
        this.maxContentLength = DEFAULT_MAX_CONTENT_LENGTH;
        this.bossGroup = null;
        this.workerGroup = null;
    }

    private static String getHostAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException ex) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    /**
     * Null arguments are treated as empty. On a parse error the help text has already been
     * printed, and run is skipped.
     */
    public static void main(NettyApplication app, String[] args) {
        Validators.notNull(app, "app");

        if (app.parseArguments(args != null ? args : new String[0])) {
            app.run();
        }
    }

    private static void showHelp(Options opts) {
        Validators.notNull(opts, "opts");

        HelpFormatter formatter = new HelpFormatter();
        // The final true asks HelpFormatter to generate the usage line from the options.
        formatter.printHelp("main.jar action [options]",
                            "",
                            opts,
                            "",
                            true);
    }

    public final String getHost() {
        return this.host;
    }

    public final void setHost(String host) {
        host = StringUtils.trimToEmpty(host);

        this.host = !host.isEmpty() ?
                    host :
                    DEFAULT_HOST;
    }

    public final int getPort() {
        return this.port;
    }

    public final void setPort(int port) {
        // A zero or negative port falls back to 8080.
        this.port = port > 0 ?
                    port :
                    DEFAULT_PORT;
    }

    public final int getMaxContentLength() {
        return this.maxContentLength;
    }

    public final void setMaxContentLength(int maxContentLength) {
        // The input is in megabytes and is stored in bytes, capped at Integer.MAX_VALUE. For
        // example, 5 becomes 5,242,880, 4096 would be 4,294,967,296 and is capped to
        // 2,147,483,647, and 0 restores the 20 MB default.
        this.maxContentLength = maxContentLength > 0 ?
                                (int) Math.min((long) maxContentLength * MBYTES, Integer.MAX_VALUE) :
                                DEFAULT_MAX_CONTENT_LENGTH;
    }

    @Override
    protected final void start() {
        Logger logger = LoggerFactory.getLogger(NettyApplication.class);

        // 开始启动计时。
        Date startTime = new Date();

        // The single boss thread accepts connections; the worker group, with its default thread
        // count, handles connection I/O.
        this.bossGroup = new NioEventLoopGroup(1);
        this.workerGroup = new NioEventLoopGroup();

        try {
            // 服务器启动助手。
            final ServerBootstrap bootstrap = new ServerBootstrap()
                    .group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class);

            // 加载路由表。
            RouteTable routeTable = loadRouteTable();

            logger.debug("{} route(s) loaded", routeTable.size());

            // 初始化RPC请求处理器。
            final RpcHandler rpcHandler = new RpcHandler();
            rpcHandler.setParallelism(0);
            rpcHandler.setRouteTable(routeTable);
            rpcHandler.initialize();

            // 最终请求处理器
            final NotFoundHandler notFoundHandler = new NotFoundHandler();

            // 设置核心请求处理器。
            final CoreHandler coreHandler = new CoreHandler();
            coreHandler.setRpcHandler(rpcHandler);

            // 设置请求初始化器。
            final ChannelFuture cf = bootstrap.childHandler(new ChannelInitializer<SocketChannel>() {
                                                  @Override
                                                  protected void initChannel(SocketChannel ch) throws Exception {
                                                      // Inbound, the decoder splits bytes into HTTP parts
                                                      // and the aggregator merges them into a
                                                      // FullHttpRequest no larger than
                                                      // getMaxContentLength, which is read for each new
                                                      // connection. Outbound responses pass through the
                                                      // encoder. The same coreHandler and notFoundHandler
                                                      // instances go into every pipeline, and
                                                      // notFoundHandler receives whatever CoreHandler does
                                                      // not consume.
                                                      ch.pipeline()
                                                        .addLast(new HttpRequestDecoder())
                                                        .addLast(new HttpResponseEncoder())
                                                        .addLast(new HttpObjectAggregator(getMaxContentLength(), true))
                                                        .addLast(coreHandler)
                                                        .addLast(notFoundHandler);
                                                  }
                                              })
                                              // 连接等待队列长度为128。
                                              .option(ChannelOption.SO_BACKLOG, 128)
                                              .childOption(ChannelOption.SO_KEEPALIVE, true)
                                              .bind(getHost(), getPort())
                                              .sync();

            logger.info("server started after {} ms", new Date().getTime() - startTime.getTime());

            // Blocks the calling thread until the server channel closes, so start returns only
            // after shutdown.
            cf.channel()
              .closeFuture()
              .sync();
        } catch (InterruptedException ex) {
            // An interrupt while waiting ends start normally, after the finally block.
            logger.info("interrupted", ex);
        } catch (Exception ex) {
            logger.error("cannot start server", ex);
            throw new IllegalStateException("cannot start server", ex);
        } finally {
            // Runs on every exit path; both groups were created before the try block, so neither
            // is null here.
            this.bossGroup.shutdownGracefully();
            this.workerGroup.shutdownGracefully();

            logger.info("server shutdown");
        }
    }

    private RouteTable loadRouteTable() throws IOException {
        // 从配置文件中解析路由信息。
        try (InputStream stream = FileUtils.openInputStream(
                new File(getConfigurationUrl("armory-routes.xml")))) {
            RouteTable routeTable = new RouteTable();
            Collection<Route> routes = new ArrayList<>();

            // The parser fills the list, which is then added to the table in one step.
            new XmlRouteFileParser().parse(stream, routes);

            routeTable.addAll(routes);

            return routeTable;
        }
    }

    private boolean parseArguments(String[] args) {
        Options opts = new Options()
                .addOption("h", "host", true, "host of listener")
                .addOption("p", "port", true, "port of listener")
                .addOption("", "mcl", true, "max content length of request");

        try {
            CommandLineParser parser = new DefaultParser();
            CommandLine cl = parser.parse(opts, Validators.notNull(args, "args"));
            // The host is lower-cased. A missing or non-numeric port falls back to 8080.
            String host = cl.getOptionValue("h", "").trim().toLowerCase();
            int port = NumberUtils.toInt(cl.getOptionValue("port", ""), DEFAULT_PORT);

            int maxContentLength;
            String mcl = cl.getOptionValue("mcl", "").trim().toUpperCase();

            // Only a megabyte value with an M suffix counts: "64M" or "64m" gives 64, while "64"
            // or "64K" gives 0, which the setter turns into the default.
            if (StringUtils.endsWithIgnoreCase(mcl, "M")) {
               maxContentLength = NumberUtils.toInt(StringUtils.substring(mcl, 0, -1), 0);
            } else {
                maxContentLength = 0;
            }

            // The setters apply their defaults to the empty or zero values produced above.
            setHost(host);
            setPort(port);
            setMaxContentLength(maxContentLength);

            return true;
        } catch (ParseException pe) {
            // Unparseable options print the help text and return false, so main does not call run.
            showHelp(opts);
            return false;
        }
    }

}
