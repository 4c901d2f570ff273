/ Built-in pages: the start commands, the labels of each language and the views shown before any download
t=d n=com
k|*vr|2.0
l|i|i.png
#
en
Stop
Connecting
Loading 
Cancel
Cannot create the folder
Cannot write the file
Cannot delete
Choose a picture folder first
Picture saved
Added to favourites
No file system
Connection error: 
Not found
Select
File name
t=d n=pix m=1 l=Menu L=g|main|*pm r=Back R=c|bk
#
ru
Стоп
Соединение
Загрузка 
Отмена
Не удалось создать папку
Не удалось записать файл
Не удалось удалить
Сначала выберите папку
Картинка сохранена
Добавлено в избранное
Нет файловой системы
Ошибка связи: 
Не найдено
Выбор
Имя файла
t=d n=pix m=1 l=Меню L=g|main|*pm r=Назад R=c|bk
#
t=d n=1 c=Language l=Exit L=c|ex
t=b c=English a=k|la|en;g|1|2
t=b c=Русский a=k|la|ru;g|1|2
t=d n=2 c=Start
t=b c=Catalog a=g|main|main
t=b c=Exit a=c|ex
