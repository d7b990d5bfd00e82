package com.renvifen.scanner.stubserver;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** Part of the backend stand-in: recognition by Debian's tesseract (chi_sim+eng). */
final class Ocr {

    /** The text of the picture, its lines as tesseract reads them. */
    static String text(Path image) throws IOException, InterruptedException {
        return BackendServer.run(null, "tesseract", image.toString(), "stdout", "-l", "chi_sim+eng").trim();
    }

    /**
     * The picture as a table: tesseract's word boxes read as one uniform block (--psm 6, so that
     * columns far apart stay on their line), a row for each line, and a new cell wherever the gap
     * to the next word is wider than twice the line's height.
     */
    static List<List<String>> table(Path image) throws IOException, InterruptedException {
        String tsv = BackendServer.run(null, "tesseract", image.toString(), "stdout", "-l", "chi_sim+eng", "--psm", "6", "tsv");
        TreeMap<String, List<int[]>> lines = new TreeMap<>();
        TreeMap<String, List<String>> words = new TreeMap<>();
        for (String row : tsv.split("\n")) {
            String[] f = row.split("\t");
            if (f.length < 12 || !f[0].equals("5") || f[11].trim().isEmpty()) continue;
            String key = String.format("%05d-%05d-%05d", Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]));
            lines.computeIfAbsent(key, k -> new ArrayList<>())
                    .add(new int[]{Integer.parseInt(f[6]), Integer.parseInt(f[8]), Integer.parseInt(f[9])});
            words.computeIfAbsent(key, k -> new ArrayList<>()).add(f[11].trim());
        }
        List<List<String>> rows = new ArrayList<>();
        for (String key : lines.keySet()) {
            List<int[]> boxes = lines.get(key);
            List<String> texts = words.get(key);
            List<String> cells = new ArrayList<>();
            StringBuilder cell = new StringBuilder(texts.get(0));
            for (int i = 1; i < boxes.size(); i++) {
                int[] previous = boxes.get(i - 1);
                int gap = boxes.get(i)[0] - (previous[0] + previous[1]);
                if (gap > 2 * Math.max(previous[2], boxes.get(i)[2])) {
                    cells.add(cell.toString());
                    cell = new StringBuilder();
                } else {
                    cell.append(' ');
                }
                cell.append(texts.get(i));
            }
            cells.add(cell.toString().trim());
            rows.add(cells);
        }
        return rows;
    }
}
