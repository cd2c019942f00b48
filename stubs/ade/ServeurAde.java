/*
 * Stand-in for an ADE timetable server, which can't be had here: a plain HTTP server on 127.0.0.1
 * that answers the iCal export of a resource. The timetable of resource <id> is the file <id>.ics
 * of the folder given at start; a request with resources=<id>, firstDate and lastDate (yyyy-MM-dd)
 * gets the VEVENTs of that file whose DTSTART falls in the range, both ends included. Other
 * parameters are ignored and an unknown resource gets an empty VCALENDAR.
 *
 * From the command line: java -cp target/classes ade.ServeurAde <port, 0 for any> <folder>
 */
package ade;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class ServeurAde {

    private final HttpServer server;
    private final File dossier;

    public ServeurAde(int port, File dossier) throws IOException {
        this.dossier = dossier;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::repondre);
        server.start();
    }

    /**
     * The address of the export, up to its last parameter, for example
     * http://127.0.0.1:port/jsp/custom/modules/plannings/anonymous_cal.jsp?resources=12&projectId=1
     */
    public String url(String ressource) {
        return "http://127.0.0.1:" + server.getAddress().getPort()
                + "/jsp/custom/modules/plannings/anonymous_cal.jsp?resources=" + ressource + "&projectId=1&calType=ical";
    }

    public void stop() {
        server.stop(0);
    }

    private void repondre(HttpExchange echange) throws IOException {
        Map<String, String> parametres = new HashMap<>();
        String requete = echange.getRequestURI().getRawQuery();
        for (String parametre : requete == null ? new String[0] : requete.split("&")) {
            String[] cleValeur = parametre.split("=", 2);
            parametres.put(cleValeur[0], cleValeur.length > 1 ? URLDecoder.decode(cleValeur[1], "UTF-8") : "");
        }
        String debut = parametres.getOrDefault("firstDate", "0000-00-00").replace("-", "");
        String fin = parametres.getOrDefault("lastDate", "9999-99-99").replace("-", "");
        StringBuilder ics = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//ServeurAde//FR\r\n");
        File fichier = new File(dossier, parametres.getOrDefault("resources", "") + ".ics");
        if (fichier.isFile()) {
            String contenu = new String(Files.readAllBytes(fichier.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n");
            for (String bloc : contenu.split("BEGIN:VEVENT\n")) {
                int finBloc = bloc.indexOf("END:VEVENT");
                String jour = dateDebut(bloc);
                if (finBloc >= 0 && jour.compareTo(debut) >= 0 && jour.compareTo(fin) <= 0) {
                    ics.append("BEGIN:VEVENT\r\n").append(bloc.substring(0, finBloc).replace("\n", "\r\n")).append("END:VEVENT\r\n");
                }
            }
        }
        byte[] corps = ics.append("END:VCALENDAR\r\n").toString().getBytes(StandardCharsets.UTF_8);
        echange.getResponseHeaders().set("Content-Type", "text/calendar; charset=utf-8");
        echange.sendResponseHeaders(200, corps.length);
        try (OutputStream out = echange.getResponseBody()) {
            out.write(corps);
        }
    }

    /**
     * The day (yyyyMMdd) of an event's DTSTART, or "" when it has none.
     */
    private static String dateDebut(String bloc) {
        for (String ligne : bloc.replace("\n ", "").split("\n")) {
            if (ligne.startsWith("DTSTART") && ligne.indexOf(':') > 0) {
                String valeur = ligne.substring(ligne.indexOf(':') + 1);
                return valeur.length() >= 8 ? valeur.substring(0, 8) : valeur;
            }
        }
        return "";
    }

    public static void main(String[] args) throws IOException {
        ServeurAde serveur = new ServeurAde(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serveur ADE : " + serveur.url("<id>"));
    }
}
