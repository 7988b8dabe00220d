package xesj.zombi;

/**
 * A program saját, a felhasználónak szóló hibája. Nem ellenőrzött kivétel, így throws nélküli
 * metódusokból és statikus blokkból is dobható.
 */
public class MyException extends RuntimeException {

    public MyException(String message) {
        super(message);
    }

    public MyException(String message, Throwable cause) {
        super(message, cause);
    }

}
