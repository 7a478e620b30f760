package ru.bribelia.android.global.util.events;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Класс для загрузки файла на сервер
 */
public class UploadFileStream extends FileInputStream {
    public static final String TAG = "global.util.events.UploadFileStream";
    private long mUploadLength;
    private final long mFileLength;

    /**
     * Создать FileInputStream счтывающий информацию из файла, который передан в аргументе
     *
     * @param file Файл
     * @throws java.io.FileNotFoundException Генерируется, если файл не будет найден
     */
    public UploadFileStream(File file) throws FileNotFoundException {
        super(file);
        // Length is captured once at open; later growth or truncation of the file is not
        // reflected.
        mFileLength = file.length();
    }

    /**
     * Прочитать информацию из файла
     *
     * @param buffer     Буфер считанной информации
     * @param byteOffset Индекс первого считанного байта
     * @param byteCount  Количество считанных байтов
     * @return Количество считанных байтов
     * @throws java.io.IOException Генерируется при ошибке чтения файла
     */
    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int actualRead = super.read(buffer, byteOffset, byteCount);
        // -1 означает конец файла и не учитывается
        if (actualRead > 0) {
            // Only this three-argument read is counted; bytes consumed through read() or skip() do
            // not add to the upload length.
            mUploadLength += actualRead;
        }
        return actualRead;
    }

    /**
     * Получить длину файла
     *
     * @return Длина файла
     */
    public long getFileLength() {
        return mFileLength;
    }

    /**
     * Получить количество считанных байтов
     *
     * @return Количество считанных байтов
     */
    public long getUploadLength() {
        return mUploadLength;
    }
}
