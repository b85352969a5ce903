/*
 * Holds the game's shared static state and constant tables, supplies bounded random numbers and
 * percentage rolls, and keeps a five-entry high-score table in the record store named
 * Tongling_Top5. The score table is stored as one record of five ints written by DataOutputStream
 * (20 bytes). loadTopScores fills topScores from that record, seeding a zeroed record first when
 * the store is empty. saveScore reloads the table, inserts a score and writes the record back.
 * Every record-store failure is caught and ignored, so callers never get an error signal.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameData {

    public static int score = 0;
    /**
     * Five best scores, highest first after a load or save; index 4 is the lowest and is the only
     * slot a new score can take.
     */
    public static int[] topScores = {
            0, 0, 0, 0, 0
    };
    public static GameScreen game = null;
    /**
     * Fixed at 51 slots, each null until an image is assigned.
     */
    public static Image[] images = new Image[51];
    public static byte waveCount;
    public static byte[] waveSizes;
    public static short[][] healthTable = new short[][] {
            {
                    100, 60, 300, 120, 500, 1
            }, {
            220, 100, 200, 150, 1, 1
    }, {
            350, 150, 300, 200, 500, 1
    }, {
            500, 200, 400, 300, 800, 2000
    }
    };
    /**
     * Seven entries, the same count as heightTable, while leftFacingOffset and rightFacingOffset
     * hold six each.
     */
    public static byte[] widthTable = {
            35, 17, 35, 40, 55, 54, 17
    };
    public static byte[] leftFacingOffset = {
            9, 1, 5, 3, 11, 0
    };
    public static byte[] rightFacingOffset = {
            8, 1, 4, 0, 13, 0
    };
    /**
     * Six rows of two values each; row 0 is all zero.
     */
    public static short[][] killScores = new short[][] {
            {
                    0, 0
            }, {
            200, 100
    }, {
            800, 500
    }, {
            500, 300
    }, {
            2000, 1200
    }, {
            5000, 2500
    }
    };
    public static byte[] heightTable = {
            35, 29, 35, 40, 55, 50, 31
    };
    public static byte itemsOnGround = 0;
    /**
     * Both start null and must be assigned before they are indexed.
     */
    public static short[][] minDamage;
    public static short[][] maxDamage;
    /**
     * Four rows of three values, each within 0 to 255; final only fixes the reference, the rows
     * stay writable.
     */
    public static final short[][] palette = new short[][] {
            {
                    247, 228, 0
            }, {
            250, 115, 41
    }, {
            136, 201, 48
    }, {
            104, 194, 249
    }
    };
    /**
     * Single generator shared by randomBelow and, through it, by rollChance.
     */
    public static Random random = new Random();
    /**
     * Multi-line text whose lines are separated by newline characters.
     */
    public static String aboutText = "\u5173\u4e8e\u4fe1\u606f\uff1a\n" + "Example Games\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c\n" + "Example Games\u662fExample Net\u65d7\u4e0b\u77e5\u540d\u624b\u673a\u6e38\u620f\u54c1\u724c\n"
            + "Example Net(Nasdaq: EXMP)\u662f\u4e2d\u56fd\u624b\u673a\u5a31\u4e50\u5148\u950b\u95e8\u6237\u548c\u4e2d\u56fd\u9886\u5148\u76842.5G \u65e0\u7ebf\u589e\u503c\u670d\u52a1\u63d0\u4f9b\u5546\n" + "\u516c\u53f8\u7f51\u5740\uff1a\n"
            + "www.publisher.example\n" + "\u5ba2\u670d\u7535\u8bdd\uff1a\n" + "000-00000000\n" + "\u5ba2\u670d\u90ae\u7bb1\uff1a\n" + "service@publisher.example\n" + "\u5185\u5bb9\u63d0\u4f9b\uff1a\n" + "Example Studio\n"
            + "\u516c\u53f8\u7f51\u5740\uff1a\n" + "www.studio.example\n";
    public static String helpText = "[1] \u6e38\u620f\u7b80\u4ecb\uff1a\n"
            + "\u8fd9\u662f\u4e00\u6b3e\u8574\u6db5\u4e86\u4e30\u5bcc\u521b\u610f\u7684\u52a8\u4f5c\u7c7b\u5192\u9669\u6e38\u620f\u3002\u6218\u56fd9\u5e74\uff0c\u9b54\u602a\u7316\u7357\uff0c\u6740\u622e\u6751\u6c11\uff0c\u65e0\u6076\u4e0d\u4f5c\u3002\u5251\u5ba2\u71d5\u8d64\u4fa0\u6d6a\u8ff9\u5929\u6daf\uff0c\u9014\u7ecf\u9c81\u56fd\uff0c\u95fb\u77e5\u6b64\u5730\u6709\u5996\u9b54\u51fa\u6ca1\uff0c\u51b3\u5b9a\u534f\u52a9\u6751\u4eba\uff0c\u94f2\u9664\u90aa\u9b54\uff0c\u5e76\u6551\u51fa\u4f5c\u4e3a\u6d3b\u796d\u732e\u7ed9\u86c7\u738b\u7684\u5c11\u5973\u963f\u96c5\u3002\u4e3a\u4e0d\u8d1f\u4e61\u4eba\u6240\u6258\uff0c\u71d5\u8d64\u4fa0\u62dc\u8bbf\u5f02\u4eba\uff0c\u4e60\u5f97\u901a\u7075\u6cd5\u672f\uff0c\u6b64\u672f\u53ef\u4f7f\u65bd\u672f\u8005\u4fb5\u5360\u5996\u9b54\u4f53\u5185\uff0c\u5e76\u53ef\u7531\u6b64\u63a7\u5236\u5996\u9b54\uff0c\u8fbe\u5230\u4e94\u884c\u76f8\u514b\uff0c\u964d\u4f0f\u5996\u9b54\u7684\u76ee\u7684\u3002\u5929\u8272\u6e10\u4eae\uff0c\u51c6\u5907\u597d\u4e00\u5207\u7684\u71d5\u8d64\u4fa0\u8f9e\u522b\u4e61\u91cc\uff0c\u5728\u6668\u96fe\u7684\u7b3c\u7f69\u4e0b\uff0c\u8d70\u5411\u86c7\u8c37\u3002\u7b49\u5f85\u71d5\u8d64\u4fa0\u5c06\u662f\u5982\u4f55\u7684\u547d\u8fd0\u5462\u2026\u2026\n"
            + "[2] \u4f7f\u7528\u89c4\u5219\uff1a\n"
            + "\u5728\u6e38\u620f\u8fdb\u884c\u4e2d\uff0c\u73a9\u5bb6\u53ef\u4ee5\u901a\u8fc7\u529f\u80fd\u6309\u952e\u4f7f\u7528\u901a\u7075\u672f\u529f\u80fd\uff0c\u5229\u7528\u901a\u7075\u672f\u71d5\u8d64\u4fa0\u53ef\u4ee5\u5f97\u5230\u5996\u9b54\u7684\u80fd\u529b\u5e76\u53ef\u4ee5\u5bf9\u5176\u4ed6\u7684\u5996\u9b54\u8fdb\u884c\u653b\u51fb\uff0c\u638c\u63e1\u5176\u76f8\u751f\u76f8\u514b\u7684\u89c4\u5f8b\uff0c\u4ece\u800c\u4f7f\u6e38\u620f\u51fa\u73b0\u66f4\u591a\u7684\u53d8\u5316\u4e0e\u4e50\u8da3\u3002\u968f\u7740\u201c\u71d5\u8d64\u4fa0\u201d\u6740\u654c\u6570\u91cf\u7684\u589e\u52a0\uff0c\u5176\u7b49\u7ea7\u8bc4\u4ef7\u4e5f\u4f1a\u968f\u4e4b\u589e\u52a0\uff0c\u7b49\u7ea7\u63d0\u9ad8\u540e\uff0c\u5c06\u4f1a\u63d0\u5347\u4f53\u529b\uff0c\u4ece\u800c\u53ef\u4ee5\u66f4\u591a\u6b21\u7684\u62b5\u5fa1\u654c\u4eba\u7684\u8fdb\u653b\u3002\u800c\u968f\u7740\u6e38\u620f\u7684\u53d1\u5c55\uff0c\u654c\u4eba\u7684\u5b9e\u529b\u4e5f\u5c06\u8d8a\u6765\u8d8a\u5f3a\u3002\u6e38\u620f\u8fc7\u7a0b\u4e2d\uff0c\u753b\u9762\u4e0b\u65b9\u72b6\u6001\u680f\u4e2d\u7684\u7075\u7b26\u8868\u793a\u89d2\u8272\u751f\u547d\u6570\uff0c\u7eff\u8272\u65b9\u69fd\u8868\u793a\u53ef\u91ca\u653e\u7684\u7279\u6280\u6570\u91cf\uff0c\u4f53\u529b\u69fd\u8868\u793a\u89d2\u8272\u751f\u547d\u503c\n"
            + "[3] \u64cd\u4f5c\u8bf4\u660e\uff1a\n" + "\u65b9\u5411\u952e\u4e0a\uff08\u6216\u6570\u5b57\u952e2\uff09\uff1a\n" + "\u83dc\u5355\u6307\u4ee4\u5411\u4e0a\u79fb\u52a8/\u4eba\u7269\u5411\u4e0a\u65b9\u79fb\u52a8\uff08\u6e38\u620f\u4e2d\uff09\n"
            + "\u65b9\u5411\u952e\u4e0b\uff08\u6216\u6570\u5b57\u952e8\uff09\uff1a\n" + "\u83dc\u5355\u6307\u4ee4\u5411\u4e0b\u79fb\u52a8/\u4eba\u7269\u5411\u4e0b\u65b9\u79fb\u52a8\uff08\u6e38\u620f\u4e2d\uff09\n" + "\u65b9\u5411\u952e\u5de6\uff08\u6216\u6570\u5b57\u952e4\uff09\uff1a\n"
            + "\u4eba\u7269\u5411\u5de6\u65b9\u79fb\u52a8\uff08\u6e38\u620f\u4e2d\uff09\n" + "\u65b9\u5411\u952e\u53f3\uff08\u6216\u6570\u5b57\u952e6\uff09\uff1a\n" + "\u4eba\u7269\u5411\u53f3\u65b9\u79fb\u52a8\uff08\u6e38\u620f\u4e2d\uff09\n"
            + "\u4e94\u5411\u5bfc\u822a\u952e\u4e2d\u95f4\u952e\uff08\u6216\u6570\u5b57\u952e5\uff09\uff1a\n" + "\u786e\u8ba4\u9009\u62e9/\u653b\u51fb\u952e\uff08\u6e38\u620f\u4e2d\uff09\n" + "\u5de6\u8f6f\u952e\uff1a\n"
            + "\u5f39\u51fa\u7cfb\u7edf\u83dc\u5355/\u786e\u8ba4\u9009\u62e9/\u58f0\u97f3\u8bbe\u7f6e\u5f00\u542f/\u5173\u95ed\n" + "\u53f3\u8f6f\u952e\uff1a\n" + "\u53d6\u6d88\u7cfb\u7edf\u83dc\u5355/\u8fd4\u56de\n" + "#\u952e\uff1a\n"
            + "\u91ca\u653e\u901a\u7075\u672f\uff08\u5f53\u654c\u4eba\u5feb\u6b7b\u6389\u7684\u65f6\u5019\uff09\n" + "*\u952e\uff1a\n" + "\u91ca\u653e\u7279\u6280\n";
    /**
     * Four rows, each a pair of strings.
     */
    public static String[][] levelNames = new String[][] {
            {
                    "\u7b2c\u4e00\u5173", "\u8352\u91ce"
            }, {
            "\u7b2c\u4e8c\u5173", "\u4e71\u575f\u5c97"
    }, {
            "\u7b2c\u4e09\u5173", "\u9ed1\u98ce\u6797"
    }, {
            "\u7b2c\u56db\u5173", "\u86c7\u8c37"
    }
    };
    public static String[] rankNames = new String[] {
            "\u901a\u7075\u4fa0", "\u901a\u7075\u9053\u4eba", "\u901a\u7075\u957f\u8001", "\u901a\u7075\u5927\u4ed9"
    };

    /**
     * Returns a value from 0 to |bound|-1 by taking the remainder of a random int and making a
     * negative remainder positive. A zero bound returns 0 instead of dividing by zero. Example:
     * nextInt gives -17 and bound is 5, so -17 % 5 = -2 becomes 2.
     */
    public static int randomBelow(int bound) {
        int val;
        if ((val = random.nextInt()) == 0 || bound == 0) {
            return 0;
        }
        int result;
        if ((result = val % bound) < 0) {
            result *= -1;
        }
        return result;
    }

    /**
     * Returns true with about chance percent probability. Values at or below 0 always fail and
     * values at or above 100 always pass without drawing a number. Otherwise a roll from 1 to 100
     * passes when it is at most chance, so chance 30 succeeds for rolls 1 through 30.
     */
    public static boolean rollChance(int chance) {
        if (chance <= 0) {
            return false;
        }
        if (chance >= 100) {
            return true;
        }
        int roll;
        if ((roll = randomBelow(100) + 1) <= chance) {
            return true;
        }
        return false;
    }

    /**
     * Builds a zeroed record of five ints (20 bytes) and adds it only when the store has no
     * records yet, so an existing table is never overwritten.
     */
    private static void createDefaultRecords() {
        int[] defaultScores = new int[] {
                0, 0, 0, 0, 0
        };
        try {
            ByteArrayOutputStream baos;
            DataOutputStream dos = new DataOutputStream(baos = new ByteArrayOutputStream());
            int idx = 0;
            while (idx < 5) {
                dos.writeInt(defaultScores[idx]);
                idx++;
            }
            dos.close();
            baos.close();
            byte[] recordData = baos.toByteArray();
            RecordStore rs;
            // Opened with create set to true, so the store is made if absent; a non-empty store is
            // closed untouched.
            if ((rs = RecordStore.openRecordStore("Tongling_Top5", true)).getNumRecords() != 0) {
                rs.closeRecordStore();
                return;
            }
            rs.addRecord(recordData, 0, recordData.length);
            rs.closeRecordStore();
            System.gc();
            Thread.sleep(50L);
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Reads the five ints of the first enumerated record into topScores in order. An empty store
     * is closed, seeded through createDefaultRecords and reopened without create, so the read then
     * finds the zeroed record.
     */
    public static void loadTopScores() {
        try {
            byte[] recordData = null;
            RecordStore rs;
            if ((rs = RecordStore.openRecordStore("Tongling_Top5", true)).getNumRecords() == 0) {
                rs.closeRecordStore();
                createDefaultRecords();
                rs = RecordStore.openRecordStore("Tongling_Top5", false);
            }
            RecordEnumeration enu;
            // With no filter or comparator the record-store API leaves the enumeration order
            // undefined, so the table relies on the store holding a single record.
            if ((enu = rs.enumerateRecords(null, null, true)).hasNextElement()) {
                recordData = rs.getRecord(enu.nextRecordId());
            }
            rs.closeRecordStore();
            ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
            DataInputStream dis = new DataInputStream(bais);
            int idx = 0;
            while (idx < 5) {
                topScores[idx] = dis.readInt();
                idx++;
            }
            dis.close();
            bais.close();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Reloads the table to match the stored copy, then keeps newScore only if it is strictly
     * higher than the lowest entry, and moves it up by adjacent swaps. Example:
     * {900,700,500,300,100} with 600 puts 600 at index 4, swaps it past 300 and 500, and stops
     * below 700, giving {900,700,600,500,300}. A score equal to the lowest is dropped.
     */
    public static void saveScore(int newScore) {
        try {
            loadTopScores();
            if (topScores[4] < newScore) {
                topScores[4] = newScore;
            }
            // Move the new score up until the table is in descending order again.
            int i = 4;
            // The rest of the table is already descending, so the loop stops at the first
            // neighbour that is larger or equal. When newScore was not kept, it makes no swaps.
            while (i > 0 && topScores[i] > topScores[i - 1]) {
                int tmp = topScores[i];
                topScores[i] = topScores[i - 1];
                topScores[i - 1] = tmp;
                i--;
            }
            ByteArrayOutputStream baos;
            DataOutputStream dos = new DataOutputStream(baos = new ByteArrayOutputStream());
            int idx = 0;
            while (idx < 5) {
                dos.writeInt(topScores[idx]);
                idx++;
            }
            dos.close();
            baos.close();
            byte[] recordData = baos.toByteArray();
            RecordStore rs;
            RecordEnumeration enu;
            // Opened without create, relying on loadTopScores having made the store. The first
            // enumerated record is overwritten in place rather than a new record being added.
            if ((enu = (rs = RecordStore.openRecordStore("Tongling_Top5", false)).enumerateRecords(null, null,
                    true)).hasNextElement()) {
                rs.setRecord(enu.nextRecordId(), recordData, 0, recordData.length);
            }
            rs.closeRecordStore();
            System.gc();
            Thread.sleep(50L);
            return;
        } catch (Exception ignored) {
            return;
        }
    }
}
