/*
 * Turns a JDBC result set into a list of maps, one per row, each keyed by column name in column
 * order, with SQL NULL read as an empty string.
 */
import java.sql.ResultSet
import java.sql.ResultSetMetaData

class MessengerLinkKBProvider {

    fun getResultList(resultSet: ResultSet): List<LinkedHashMap<String, String>> {
        val resultSetMetaData: ResultSetMetaData = resultSet.metaData
        val resultList = ArrayList<LinkedHashMap<String, String>>()

        while (resultSet.next()) {
            val hashMap = LinkedHashMap<String, String>()
            for (i in 1..resultSetMetaData.columnCount) {
                val key: String = resultSetMetaData.getColumnName(i)
                // Mapping NULL to an empty string means consumers never see a null value in these
                // maps.
                val value: String = resultSet.getString(key) ?: ""
                hashMap[key] = value
            }
            resultList.add(hashMap)
        }

        return resultList
    }
}
