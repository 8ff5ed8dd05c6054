/*
 * Turns text into a Data Matrix bit grid. Method a checks its inputs, reads the shape hint and
 * encodes the text, then picks symbol parameters from the encoded length and computes and places
 * the codewords. buildMatrix copies the placed cells region by region into a larger grid, with
 * pattern rows and columns around each region. scaleMatrix enlarges that grid by one whole-number
 * factor and centers it in the requested size.
 */
package app.barcode;

import i6.a_2;
import i6.c_2;
import i6.e_2;

import java.util.Map;

import l6.b_2;

import o6.i_2;
import o6.j_2;
import o6.k_2;
import o6.l_2;

public final class DataMatrixWriter implements e_2 {

  public static b_2 scaleMatrix(u6.b_2 matrix, int width, int height) {
    int matrixWidth = matrix.e();
    int matrixHeight = matrix.d();

    int maxWidth = Math.max(width, matrixWidth);
    int maxHeight = Math.max(height, matrixHeight);

    // One factor serves both axes. For a 10x10 grid asked at 35x25, maxWidth 35 and maxHeight 25
    // give min(3, 2) = 2, then left = (35 - 20) / 2 = 7 and top = (25 - 20) / 2 = 2.
    int multiple = Math.min(maxWidth / matrixWidth, maxHeight / matrixHeight);

    int left = (maxWidth - matrixWidth * multiple) / 2;
    int top = (maxHeight - matrixHeight * multiple) / 2;

    b_2 result;
    // If either requested side is smaller than the grid, that axis's ratio is 1, so multiple is 1
    // and the output keeps the grid's own size with no margin.
    if (height < matrixHeight || width < matrixWidth) {
      result = new b_2(matrixWidth, matrixHeight);
      left = 0;
      top = 0;
    } else {
      result = new b_2(width, height);
    }

    result.c();

    // row and col advance by multiple for each source cell, starting from the top and left
    // margins.
    for (int y = 0, row = top; y < matrixHeight; y++, row += multiple) {
      for (int x = 0, col = left; x < matrixWidth; x++, col += multiple) {
        if (matrix.b(x, y) == 1) {
          result.j(col, row, multiple, multiple);
        }
      }
    }
    return result;
  }

  public static b_2 buildMatrix(o6.e_2 placement, k_2 symbolInfo, int width, int height) {
    int symbolWidth = symbolInfo.h();
    int symbolHeight = symbolInfo.g();
    u6.b_2 matrix = new u6.b_2(symbolInfo.j(), symbolInfo.i());


    int matrixY = 0;


    for (int y = 0; y < symbolHeight; y++) {
      // Before the first row of each band of e data rows, an extra row is written that is true at
      // even x and false at odd x.
      if (y % symbolInfo.e == 0) {
        int matrixX = 0;
        for (int x = 0; x < symbolInfo.j(); x++) {

          matrix.g(matrixX, matrixY, x % 2 == 0);
          matrixX++;
        }
        matrixY++;
      }

      int matrixX = 0;
      for (int x = 0; x < symbolWidth; x++) {

        // Each run of d data columns gets a true cell before it, and after its last column a cell
        // that is true on even y. With d = 10, one data row yields 12 cells per region.
        if (x % symbolInfo.d == 0) {
          matrix.g(matrixX, matrixY, true);
          matrixX++;
        }
        matrix.g(matrixX, matrixY, placement.e(x, y));
        matrixX++;

        if (x % symbolInfo.d == symbolInfo.d - 1) {
          matrix.g(matrixX, matrixY, y % 2 == 0);
          matrixX++;
        }
      }
      matrixY++;

      // After the last row of each band, an extra all-true row closes it.
      if (y % symbolInfo.e == symbolInfo.e - 1) {
        matrixX = 0;
        for (int x = 0; x < symbolInfo.j(); x++) {
          matrix.g(matrixX, matrixY, true);
          matrixX++;
        }
        matrixY++;
      }
    }


    return scaleMatrix(matrix, width, height);
  }

  public b_2 a(String contents, a_2 format, int width, int height, Map hint) {

    if (contents.isEmpty()) {
      throw new IllegalArgumentException("Found empty contents");
    }

    if (format != a_2.DATA_MATRIX) {
      throw new IllegalArgumentException("Can only encode DATA_MATRIX, but got " + format);
    }

    if (width < 0 || height < 0) {
      throw new IllegalArgumentException("Requested dimensions can't be negative: " + width + 'x' + height);
    }

    l_2 isF = l_2.FORCE_NONE;
    if (hint != null) {
      l_2 requestedShape = (l_2) hint.get(c_2.DATA_MATRIX_SHAPE);

      if (requestedShape != null) {
        isF = requestedShape;
      }
    }

    if (hint != null) {
      android.support.v4.media.session.b_2.a(hint.get(c_2.MIN_SIZE));
      android.support.v4.media.session.b_2.a(hint.get(c_2.MAX_SIZE));
    }

    String encodedString = j_2.b(contents, isF, null, null);

    k_2 symbolInfo = k_2.l(encodedString.length(), isF, null, null, true);
    String codewords = i_2.c(encodedString, symbolInfo);

    o6.e_2 placement = new o6.e_2(codewords, symbolInfo.h(), symbolInfo.g());
    placement.h();

    return buildMatrix(placement, symbolInfo, width, height);
  }

}
